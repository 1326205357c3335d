/*
 * Fetches the slots of one radio channel through RadioService, lists them with the current slot
 * highlighted, and passes the tapped slot to OnSlotCallback before closing. createDialog puts the
 * channel and session id into the arguments, and onCreate reads them back together with the stored
 * slot id. onCreateView starts the request and then posts SlotDialogEvent(true); onDismiss posts
 * SlotDialogEvent(false), so listeners can follow whether the list is open.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelSlot;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.preference.BeatPreference;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class SlotListDialog extends BeatDialogFragment {

	private RadioChannel currentChannel;
	private String currentSlotId;
	private String radioSessionId;
	private Context context;

	private TextView btnClose;
	ListView listView;

	private OnSlotCallback onSlotCallback;

	/**
	 * The slot callback and the state listener are set directly on the fields and not stored in
	 * the arguments, so an instance recreated by the system has them null. That is why
	 * onSlotCallback is null-checked before use. The commit allows state loss and drops an
	 * IllegalStateException, so the returned dialog may not have been added.
	 */
	public static SlotListDialog createDialog(FragmentManager fm, String tag,
			RadioChannel currentChannel, String radioSessionId,
			OnDialogStateChangeListener dialogStateChangeListener,
			OnSlotCallback listener) {
		SlotListDialog dialog = new SlotListDialog();

		final Bundle args = new Bundle();
		args.putParcelable("current", currentChannel);
		args.putString("radio_session_id", radioSessionId);
		dialog.setArguments(args);
		dialog.onSlotCallback = listener;
		dialog.listener = dialogStateChangeListener;

		FragmentTransaction tx = fm.beginTransaction();
		if (fm.findFragmentByTag(tag) != null) {
			// An existing fragment under the tag is detached, and the new dialog is added under the
			// same tag.
			tx.detach(fm.findFragmentByTag(tag));
		}
		tx.add(dialog, tag);
		try {
			tx.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
		}

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		EventBus.getDefault().post(new Events.SlotDialogEvent(false));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
		context = getActivity();
		Bundle args = getArguments();
		if (args != null) {
			currentChannel = args.getParcelable("current");
			radioSessionId = args.getString("radio_session_id");
			// The stored slot id for this channel decides which row is highlighted; the value
			// "default" means the first row.
			currentSlotId = BeatPreference
					.getRadioSlotId(currentChannel.getId());
		} else {
			dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		// Replaces the window attributes with a full-screen, fill-gravity window that dims what
		// lies behind it to 0.8.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.FILL;
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.8f;
		dialog.getWindow().setAttributes(params);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.slot_dialog, container, false);

		listView = (ListView) view.findViewById(R.id.slot_list);
		btnClose = (TextView) view.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against dismissing after the fragment has been detached from its
				// activity.
				if (getActivity() != null && isAdded()) {
					dismiss();
				}
			}
		});

		RadioService radioService = new RadioService(getActivity());

		then(radioService.getSlots(radioSessionId, currentChannel.getId()),
				new CompleteCallable() {
					@Override
					public void onComplete(Object obj, Throwable e) {
						@SuppressWarnings("unchecked")
						List<RadioChannelSlot> slots = (List<RadioChannelSlot>) obj;
						// A failed request, a null result or an empty list all close the dialog
						// instead of showing an empty list.
						if (slots == null || slots.size() == 0 || e != null) {
							dismiss();
						} else {
							listView.setAdapter(new SlotListAdapter(slots));
						}
					}
				});

		EventBus.getDefault().post(new Events.SlotDialogEvent(true));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds the list passed in from the getSlots callback; getCount treats a null list as empty.
	 */
	final class SlotListAdapter extends BaseAdapter {

		private List<RadioChannelSlot> slots;

		public SlotListAdapter(List<RadioChannelSlot> slots) {
			this.slots = slots;
		}

		@Override
		public int getCount() {
			return slots == null ? 0 : slots.size();
		}

		@Override
		public RadioChannelSlot getItem(int position) {
			return slots.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the positions themselves, since slots are not given numeric ids here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is not reused, and each row is inflated anew; the highlight is only ever
			// switched on here, so a fresh row starts unhighlighted.
			View view = LayoutInflater.from(context).inflate(R.layout.slot_list_item, parent, false);

			// Display selected
			View slotIcon = view.findViewById(R.id.slot_icon);
			TextView slotName = (TextView) view.findViewById(R.id.slot_name);
			slotName.setText(getItem(position).getName());
			// With a stored id of "default" only row 0 is highlighted, and any row whose id equals
			// the stored id is highlighted as well; for example, with stored id "s2" and rows s1
			// and s2, only the second row is marked.
			if (currentSlotId.equals(getItem(position).getId()) || (currentSlotId.equals("default") && position == 0)) {
				slotIcon.setVisibility(View.VISIBLE);
				slotName.setTextColor(getResources().getColor(R.color.beat_orange));
			} 
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The callback gets the channel id together with the tapped slot, and the
					// dialog closes whether or not a callback is set.
					if (onSlotCallback != null) {
						onSlotCallback.onSlotSelect(currentChannel.getId(), getItem(position));
					}
					dismiss();
				}
			});
			return view;
		}
	}

	public interface OnSlotCallback {
		void onSlotSelect(int channelId, RadioChannelSlot slot);
	}
}
