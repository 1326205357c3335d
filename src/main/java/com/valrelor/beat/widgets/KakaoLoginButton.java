package com.valrelor.beat.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.kakao.auth.AuthType;
import com.kakao.auth.Session;

/**
 * Kakao login button. A click opens the Kakao session; the result reaches the ISessionCallbacks
 * that the screen added to the current session.
 */
public class KakaoLoginButton extends FrameLayout {

    public KakaoLoginButton(Context context) {
        this(context, null);
    }

    public KakaoLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    Session.getCurrentSession().open(AuthType.KAKAO_TALK, (Activity) getContext());
                }
            }
        });
    }
}
