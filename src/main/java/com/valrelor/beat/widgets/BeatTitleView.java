/*
 * A title bar whose centre shows an image or a text, with a back image and a done button that each
 * become visible once given content. The title setters show one of the two centre views and hide
 * the other. The constructor reads a text size and an optional title from XML before inflating,
 * and applies the title only when it is non-empty.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;

public class BeatTitleView extends LinearLayout {

    private ImageView titleBackBtn, titleImage;
    private TextView titleDoneBtn, titleName;

    public BeatTitleView(Context context) {
        this(context, null);
    }

    public BeatTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BeatTitleView);
        // The size is read as a plain integer, not as a dimension, and passed to setTextSize,
        // which treats it as sp; it defaults to 16.
        int textSize = a.getInteger(R.styleable.BeatTitleView_btv_textSize, 16);
        String title = a.getString(R.styleable.BeatTitleView_btv_title);
        a.recycle();

        inflate(context, R.layout.widget_beat_title, this);
        titleBackBtn = (ImageView) findViewById(R.id.title_btn_back);
        titleImage = (ImageView) findViewById(R.id.title_image);
        titleName = (TextView) findViewById(R.id.title_name);
        titleDoneBtn = (TextView) findViewById(R.id.title_btn_done);

        titleName.setTextSize(textSize);

        // An empty or absent title leaves the layout's own title state untouched.
        if (!TextUtils.isEmpty(title))
            setTitleText(title);

    }

    public void setTitleVisibility(int visibility) {
        // Both title views get the same visibility, so VISIBLE can show the image and the text
        // together.
        titleImage.setVisibility(visibility);
        titleName.setVisibility(visibility);
    }

    public void setTitleImage(int imgResourceId) {
        titleImage.setImageResource(imgResourceId);
        titleImage.setVisibility(View.VISIBLE);
        titleName.setVisibility(View.GONE);
    }

    public void setTitleText(Spanned text) {
        titleName.setText(text);
        titleImage.setVisibility(View.GONE);
        titleName.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String text) {
        titleName.setText(text);
        titleImage.setVisibility(View.GONE);
        titleName.setVisibility(View.VISIBLE);
    }

    public void setBackButtonImage(int drawable) {
        titleBackBtn.setImageResource(drawable);
        titleBackBtn.setVisibility(View.VISIBLE);
    }

    public void setDoneButtonText(String text) {
        titleDoneBtn.setText(text);
        // The done button stays hidden until text is set; enabling or styling it does not change
        // its visibility.
        titleDoneBtn.setVisibility(View.VISIBLE);
    }

    public void setDoneButtonBackgroundResource(int resid) {
        titleDoneBtn.setBackgroundResource(resid);
    }

    public void setDoneButtonTextColor(int resid) {
        // The argument is used directly as a color value and is not looked up as a resource.
        titleDoneBtn.setTextColor(resid);
    }

    public void setDoneButtonEnabled(boolean enabled) {
        titleDoneBtn.setEnabled(enabled);
    }
}
