/*
 * Draws a settings row that shows the current user's name and, when there is one, the user's
 * description under the preference's title. The row is inflated and filled from UserResolver each
 * time onCreateView runs, so the values shown are read fresh for each new view.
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
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;

public class NamePreference extends Preference {
	private TextView valueTitle;
	private TextView valueMain;
	private TextView valueSecondary;
	private View view;

	public NamePreference(Context context) {
		super(context);
	}

	public NamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params on the row's root element in the XML are
		// not applied.
		view = li.inflate(R.layout.name_preference_row, null);
		valueTitle = (TextView) view.findViewById(R.id.value_title);
		if (valueTitle != null)
			valueTitle.setText(getTitle());
		valueMain = (TextView) view.findViewById(R.id.value_main);
		valueSecondary = (TextView) view.findViewById(R.id.value_secondary);

		UserResolver userResolver = UserResolver.create(getContext());
		// Expects a current user to exist. The name is set even when it is null, which leaves the
		// text empty.
		UserContent currentUser = userResolver.getCurrentUser();
		String name = currentUser.getName();
		if (valueMain != null) {
			valueMain.setText(name);
			valueMain.setVisibility(View.VISIBLE);
		}
		String description = currentUser.getDescription();
		// A null or empty description leaves valueSecondary as its layout defines it.
		if (valueSecondary != null && description != null && !description.equals("")) {
			valueSecondary.setText(description);
			valueSecondary.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void setTitle (CharSequence title) {
		// Only relabels the inflated row and does not call super. Before onCreateView runs,
		// valueTitle is null and the call has no effect.
		if (valueTitle != null)
			valueTitle.setText(title);
	}
}
