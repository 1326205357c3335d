/*
 * A preference row that inflates its own layout with separate title and value texts instead of the
 * default row. onCreateView keeps references to the inflated view and both TextViews for later
 * use. The two setTitle overrides leave both text views unchanged.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelor.beat.R;

/**
 * very minimal preference class displaying key:value pairs.
 */
public class PreferenceWithValue extends Preference {

    private View view;

    private TextView tvTitle;
    private TextView tvValue;

    public PreferenceWithValue(Context context) {
        this(context, null);
    }

    public PreferenceWithValue(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceWithValue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the row is returned for the preference list to attach itself.
        view = li.inflate(R.layout.preference_with_value, parent, false);

        // The TextViews stay null until the row has been created, so code that uses them has to
        // run after onCreateView.
        tvTitle = (TextView) view.findViewById(R.id.value_title);
        tvValue = (TextView) view.findViewById(R.id.value_main);

        return view;
    }

    @Override
    public void setTitle(CharSequence titleText) {
        if (null == tvTitle) {
        }
    }

    @Override
    public void setTitle(int titleResId) {
        if (null == tvTitle) {
        }
    }

}
