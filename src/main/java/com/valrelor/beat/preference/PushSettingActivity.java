/*
 * Shows the push-notification options as a list of switchable rows and stores the user's choices
 * as one integer bit mask in BeatPreference. onCreate builds a fixed list of category headers and
 * options and hands it to the adapter. For each option row, the adapter reads the stored mask to
 * set the check box. On a change, it asks the Listener for the new mask and stores the result.
 * Each option's list position decides which bit it owns, so the order of items in onCreate must
 * match the position switches in the adapter.
 */
package com.valrelor.beat.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

import java.util.ArrayList;
import java.util.List;

public class PushSettingActivity extends BeatActivity {
	private ListView lv;
	private PushListAdapter adapter;
	private Listener listener;

	/**
	 * Adapter over the option list. Header rows get the category layout, and every other row gets
	 * a title, a description and a check box tied to one mask bit.
	 */
	public final class PushListAdapter extends BaseAdapter {
		private List<OptionItem> list;
		Listener listener;

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		public PushListAdapter(List<OptionItem> list, Listener listener) {
			this.list = list;
			this.listener = listener;
		}

		@Override
		public int getCount() {
			// A null list yields an empty list rather than an exception.
			return list == null ? 0 : list.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			// Category rows show only a title; every other row is treated as a switchable option.
			if (list.get(position).category) {
				view = LayoutInflater.from(PushSettingActivity.this).inflate(R.layout.preference_categories, null);
				TextView titleView = (TextView) view.findViewById(android.R.id.title);
				titleView.setText(list.get(position).title);
			} else {
				view = LayoutInflater.from(PushSettingActivity.this).inflate(R.layout.push_setting_list_item, null);
				TextView titleView = (TextView) view.findViewById(R.id.title);
				TextView descriptionView = (TextView) view.findViewById(R.id.description);

				titleView.setText(list.get(position).title);
				descriptionView.setText(list.get(position).description);

				CheckBox checkbox = (CheckBox) view.findViewById(R.id.check_box);
				// The mask is read from storage for each row, so the check box reflects the stored
				// value and not an earlier copy.
				int option = BeatPreference.getPushNotificationSets(PushSettingActivity.this);
				// Position-to-bit map: 1 is 0x01, 2 is 0x02, 3 is 0x04, 5 is 0x08, 6 is 0x10 and 8
				// is 0x100. Headers sit at 0, 4 and 7, and any other option position shows
				// unchecked.
				switch (position) {
					case 1:
						checkbox.setChecked((option & 0x01) == 0x01);
						break;
					case 2:
						checkbox.setChecked((option & 0x02) == 0x02);
						break;
					case 3:
						checkbox.setChecked((option & 0x04) == 0x04);
						break;
					case 5:
						checkbox.setChecked((option & 0x08) == 0x08);
						break;
					case 6:
						checkbox.setChecked((option & 0x10) == 0x10);
						break;
					case 8:
						checkbox.setChecked((option & 0x100) == 0x100);
						break;
					default:
						checkbox.setChecked(false);
						break;
				}
				// The listener is attached after setChecked above, so setting the initial state
				// does not write the preference back.
				checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Uses the same position-to-bit map as the read above. The Listener merges
						// the bit into the currently stored mask, and the result replaces the
						// stored value.
						switch (position) {
							case 1:
								BeatPreference.setPushNotificationSets(getOuter(), listener.toggle(0x01, isChecked));
								break;
							case 2:
								BeatPreference.setPushNotificationSets(getOuter(), listener.toggle(0x02, isChecked));
								break;
							case 3:
								BeatPreference.setPushNotificationSets(getOuter(), listener.toggle(0x04, isChecked));
								break;
							case 5:
								BeatPreference.setPushNotificationSets(getOuter(), listener.toggle(0x08, isChecked));
								break;
							case 6:
								BeatPreference.setPushNotificationSets(getOuter(), listener.toggle(0x10, isChecked));
								break;
							case 8:
								BeatPreference.setPushNotificationSets(getOuter(), listener.toggle(0x100, isChecked));
								break;
							default:
								break;
						}
					}
				});
			}
			return view;
		}

		/**
		 * Gives the anonymous check-box listener the activity as a context, because inside that
		 * listener "this" refers to the listener.
		 */
		final PushSettingActivity getOuter() {
			return PushSettingActivity.this;
		}
	}

	/**
	 * One row of the list. A title string makes a header, while two string resource ids make an
	 * option, resolved through the activity's getString.
	 */
	public final class OptionItem {
		final boolean category;
		final String title, description;

		OptionItem(String title) {
			category = true;
			this.title = title;
			this.description = "";
		}

		OptionItem(int title, int desc) {
			category = false;
			this.title = getString(title);
			description = getString(desc);
		}

		@Override
		public String toString() {
			return title;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_push_notification_setting);

		// Builds the new mask from the stored one, so each toggle changes only its own bit within
		// the stored value.
		listener = new Listener() {
			@Override
			public int toggle(int pref, boolean checked) {
				int preference = BeatPreference.getPushNotificationSets(PushSettingActivity.this);
				// Example: with stored 0x0B, unchecking pref 0x08 gives 0x0B & 0x1F7 = 0x03, and
				// checking it again gives 0x03 | 0x08 = 0x0B. Clearing also drops any bit above
				// 0x100.
				if (checked) {
					preference |= pref;
				} else {
					// clear the bit within the 9-bit option mask
					preference &= (0x1FF ^ pref);
				}
				return preference;
			}
		};
		
		// The index of each item is the position the adapter maps to a mask bit, so inserting or
		// moving an item shifts every later option onto a different bit.
		List<OptionItem> options = new ArrayList<OptionItem>();
		options.add(new OptionItem(getString(R.string.push_activity)));
		options.add(new OptionItem(R.string.push_opt_likes_your_track_comment, R.string.push_opt_likes_your_track_comment_desc));
		options.add(new OptionItem(R.string.push_opt_track_comment_mention, R.string.push_opt_track_comment_mention_desc));
		options.add(new OptionItem(R.string.push_opt_comments_to_your_review, R.string.push_opt_comments_to_your_review_desc));
		options.add(new OptionItem(getString(R.string.push_friends)));
		options.add(new OptionItem(R.string.push_opt_signup_by_sns, R.string.push_opt_signup_by_sns_desc));
		options.add(new OptionItem(R.string.push_opt_follows_you, R.string.push_opt_follows_you_desc));
		options.add(new OptionItem(getString(R.string.push_etc)));
		options.add(new OptionItem(R.string.push_opt_radio_new_track, R.string.push_opt_radio_new_track_desc));
		
		adapter = new PushListAdapter(options, listener);
		lv = (ListView) findViewById(R.id.list_view);
		lv.setAdapter(adapter);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		
		TitleToolbar titleToolbar = (TitleToolbar) findViewById(R.id.title_toolbar);
		final PushSettingActivity ME = this;
		titleToolbar.setTitle(getString(R.string.settings_push_notification));
		titleToolbar.hideSearchButton();
		titleToolbar.setBackButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ME.finish();
			}
		});
	}

	/**
	 * Returns the mask to store after one option bit is set or cleared.
	 */
	public interface Listener {
		int toggle(int pref, boolean checked);
	}
}
