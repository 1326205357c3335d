/*
 * Shows a notice page in a WebView pop-up; the notice arrives as a serialized map in the notice
 * extra. Each of the two buttons writes the current time under the notice id to noti.close.pref
 * and a number to noti.reopen.pref, then closes. The buttons differ only in that number.
 */
package com.valrelor.beat.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrelor.beat.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class EventPopUpActivity extends BeatActivity {

    private WebView eventWebView;
    private TextView btnHide;
    private TextView btnClose;
    String noticeId;
    private String url;

    @Override  @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.grow_fade_in, R.anim.grow_fade_out);

        setContentView(R.layout.activity_event_popup);

        eventWebView = (WebView) this.findViewById(R.id.event_web_view);
        btnHide = (TextView) this.findViewById(R.id.btn_hide);
        btnClose = (TextView) this.findViewById(R.id.btn_close);

        HashMap<String, Object> notice = null;
        // Without a notice there is nothing to show, so the activity closes at once. After that,
        // id, title and url are read with toString, so each key must be present and non-null.
        notice = (HashMap<String, Object>) getIntent().getSerializableExtra("notice");
        if(notice==null){
            finish();
            return;
        }

        noticeId = notice.get("id").toString();
        String title = notice.get("title").toString();
        url = notice.get("url").toString();


        // The cache is cleared and caching is turned off, so each opening fetches the page afresh;
        // scripts may run but local file access is off.
        eventWebView.clearCache(true);

        eventWebView.getSettings().setJavaScriptEnabled(true);
        eventWebView.getSettings().setAllowFileAccess(false);
        eventWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        eventWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


        eventWebView.loadUrl(url);



        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar today = Calendar.getInstance();
                today.setTime(new Date());

                SharedPreferences closePreferences = getSharedPreferences("noti.close.pref", Context.MODE_MULTI_PROCESS);
                SharedPreferences reopenPreferences = getSharedPreferences("noti.reopen.pref", Context.MODE_MULTI_PROCESS);

                // Stores the close time in milliseconds and the value 7, both keyed by the notice
                // id; commit writes before the activity finishes.
                closePreferences.edit().putLong(noticeId, today.getTimeInMillis()).commit();
                reopenPreferences.edit().putInt(noticeId, 7).commit();

                finish();

            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar today = Calendar.getInstance();
                today.setTime(new Date());

                SharedPreferences closePreferences = getSharedPreferences("noti.close.pref", Context.MODE_MULTI_PROCESS);
                SharedPreferences reopenPreferences = getSharedPreferences("noti.reopen.pref", Context.MODE_MULTI_PROCESS);

                closePreferences.edit().putLong(noticeId, today.getTimeInMillis()).commit();
                // Same record as the hide button, but with 1 in place of 7.
                reopenPreferences.edit().putInt(noticeId, 1).commit();

                finish();

            }
        });


    }
}
