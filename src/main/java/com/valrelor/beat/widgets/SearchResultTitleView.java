/*
 * A header for search results with a back button, a title and a subtitle. Each constructor
 * inflates the same layout. setTitleView fills in the texts and wires up the back button.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;

public class SearchResultTitleView extends LinearLayout {

    private View btnBack;
    private TextView title;
    private TextView subTitle;

    public SearchResultTitleView(Context context) {
        super(context);
        initView();
    }

    public SearchResultTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SearchResultTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_search_result_title_view, this, true);
        btnBack = findViewById(R.id.btn_result_back);
        title = (TextView) findViewById(R.id.txt_result_title_view);
        subTitle = (TextView) findViewById(R.id.txt_result_sub_title_view);
    }

    /**
     * A null or empty text leaves that view's current text as it was instead of clearing it. For
     * example, ("Songs", "", l) updates only the title. The back listener is always applied, so
     * passing null clears it.
     */
    public void setTitleView(String titleText, String subTitleText, OnClickListener backListener) {
        if (!TextUtils.isEmpty(titleText)) {
            title.setText(titleText);
        }
        if (!TextUtils.isEmpty(subTitleText)) {
            subTitle.setText(subTitleText);
        }
        btnBack.setOnClickListener(backListener);
    }
}
