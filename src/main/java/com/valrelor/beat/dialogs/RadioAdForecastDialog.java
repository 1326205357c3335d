/*
 * Shows a dialog forecasting a radio video ad and lets the user pay to skip it, stepping through
 * four modes held in mode. The view starts in MODE_FIRST and moves to MODE_SKIP after a tap on the
 * content or after 5000 ms; a confirmed press on the sub text then moves to MODE_YES, then sends a
 * skipAd request, and the result either closes the dialog or shows MODE_SHORTAGE. Separately,
 * DialogHandler polls BeatApp.videoAdPlaying every 100 ms, and a VideoAdEvent of type 0 arrives
 * over EventBus; either one dismisses the dialog once the ad starts. Both timers are cancelled in
 * onDestroy.
 */
package com.valrelor.beat.dialogs;

import de.greenrobot.event.EventBus;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.ScreenUtil;

import java.lang.ref.WeakReference;

public final class RadioAdForecastDialog extends BeatDialogFragment {

	private LinearLayout outside;
	private RelativeLayout contentContainer;
	private TextView txtForecast;
	TextView txtForecastSub;
	private ImageView btnClose;

	/**
	 * Holds the fragment only through a weak reference, so a pending poll message or the delayed
	 * runnable does not keep a destroyed dialog alive.
	 */
	private Handler handler = new DialogHandler(this);
	
	/**
	 * The modes only move forward, FIRST to SKIP to YES to SHORTAGE, apart from a dismiss;
	 * updateMode redraws the texts for each one.
	 */
	public static final int MODE_FIRST = 0;
	public static final int MODE_SKIP = 1;
	public static final int MODE_YES = 2;
	public static final int MODE_SHORTAGE = 3;
	
	int mode = MODE_FIRST;
	/**
	 * True only between an ACTION_DOWN on the sub text and the first move past the drag threshold
	 * or the ACTION_UP, so a drag that leaves the text does not trigger the action.
	 */
	boolean btnPressed = false;
	
	String radioSessionId;
	
	BeatActivity activity;
	
	/**
	 * Removes any fragment already under the "forecast" tag in the same transaction, so at most
	 * one forecast dialog exists. It commits allowing state loss and drops an
	 * IllegalStateException, so the instance is returned even if it was never added.
	 */
	public static RadioAdForecastDialog showDialog(FragmentActivity activity, String radioSessionId) {
		
		RadioAdForecastDialog dialog = new RadioAdForecastDialog();
		
		Bundle bundle = new Bundle();
		bundle.putString("radio_session_id", radioSessionId);
		dialog.setArguments(bundle);

		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		Fragment ofm = fm.findFragmentByTag("forecast");
		if (ofm != null) {
			tx.remove(ofm);
		}
		tx.add(dialog, "forecast");
		try {
			tx.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
		}

		return dialog;
	}
	
	public static void closeDialog(FragmentActivity activity) {
		if (activity != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			if (fm != null) {
				FragmentTransaction tx = fm.beginTransaction();
				Fragment fdialog = fm.findFragmentByTag("forecast");
				if (fdialog != null) {
					tx.remove(fdialog);
				}
				try {
					// Unlike showDialog, this uses a plain commit, so if the activity state is
					// already saved the commit throws, the exception is dropped and the dialog
					// stays.
					tx.commit();
				} catch (IllegalStateException e) {
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);
		
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			radioSessionId = bundle.getString("radio_session_id");
		}
		
		activity = (BeatActivity) getActivity();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The dialog is never kept while the screen is in the background; it is closed on every
		// pause.
		dismissAllowingStateLoss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Clearing the weak reference makes any message still in flight a no-op, and removing all
		// callbacks stops both the poll and the 5-second runnable.
		if(handler != null) {
			((DialogHandler)handler).ref.clear();
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			getDialog().getWindow().setWindowAnimations(R.style.SlowerDialogWindowAnimation);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_radio_ad_forecast_dialog, container, false);

		outside = (LinearLayout) view.findViewById(R.id.outside);
		contentContainer = (RelativeLayout) view.findViewById(R.id.content_container);
		txtForecast = (TextView) view.findViewById(R.id.txt_forecast);
		txtForecastSub = (TextView) view.findViewById(R.id.txt_forecast_sub);
		btnClose = (ImageView) view.findViewById(R.id.btn_close);
		
		// Tapping outside the card does nothing in MODE_FIRST, so the forecast cannot be dismissed
		// before the skip offer appears.
		outside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mode != MODE_FIRST) {
					dismiss();
				}
			}
		});
		
		contentContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mode == MODE_FIRST) {
					updateMode(MODE_SKIP);	
				}
			}
		});
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Touches are ignored in MODE_FIRST, where the text is greyed out and acts as a plain
		// label.
		txtForecastSub.setOnTouchListener(new View.OnTouchListener() {

			private float startX;
			private float startY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mode != MODE_FIRST) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						startX = event.getX();
						startY = event.getY();
						btnPressed = true;
						txtForecastSub.setTextColor(Color.parseColor("#fff45c"));
						// Returning true on ACTION_DOWN is what makes this listener receive the
						// later MOVE and UP events of the same gesture.
						return true;
					}
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_SCROLL: {
						float diffX = Math.abs(startX - event.getX());
						float diffY = Math.abs(startY - event.getY());
						// A move of more than ScreenUtil.toPx(20.0F) pixels on either axis from
						// the down point cancels the press and resets the text colour.
						int threshold = ScreenUtil.toPx(20.0F);
						if (diffX > threshold || diffY > threshold) {
							btnPressed = false;
							txtForecastSub.setTextColor(Color.parseColor("#0083e5"));
						}
						break;
					}
					case MotionEvent.ACTION_UP: {
						if (btnPressed) {
							btnPressed = false;
							txtForecastSub.setTextColor(Color.parseColor("#0083e5"));
							switch (mode) {
							// A press in MODE_SKIP only asks for confirmation; the heart cost is
							// shown in MODE_YES before any request is sent.
							case MODE_SKIP: {
								updateMode(MODE_YES);
								break;
							}
							case MODE_YES: {
								RadioService service = new RadioService(activity);
								then(service.skipAd(radioSessionId, "skip_one"), new CompleteCallback() {
									@Override
									protected void onSuccess(Object obj) {
										Integer nextAdTime = (Integer) obj;
										// A nextAdTime of 0 or less closes the dialog, while 30 or
										// a null result shows MODE_SHORTAGE.
										if (nextAdTime != null && nextAdTime.intValue() <= 0) {
											dismiss();
										} else {
											updateMode(MODE_SHORTAGE);
										}
									}
								});
								break;
							}
							case MODE_SHORTAGE: {
								dismiss();
								break;
							}
							}
						}
						break;
					}
					}
				}
				// Every event except ACTION_DOWN returns false, so it is not consumed here.
				return false;
			}
		});
		
		updateMode(MODE_FIRST);
		
		// Poll until the video ad starts playing
		handler.sendMessageDelayed(handler.obtainMessage(68), 100);

		// Runs the same switch as a tap on the content, so the skip offer appears after 5000 ms
		// even without a tap.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mode == MODE_FIRST) {
					updateMode(MODE_SKIP);
				}
			}
		}, 5000);
		
		return view;
	}

	/**
	 * Every mode except FIRST shows the close button and the tappable colour on the sub text; the
	 * switch then sets both texts for the mode.
	 */
	final void updateMode(int mode) {
		this.mode = mode;
		if(mode == MODE_FIRST) {
			txtForecastSub.setTextColor(Color.parseColor("#a0a0a0"));
			btnClose.setVisibility(View.GONE);
		} else {
			txtForecastSub.setTextColor(Color.parseColor("#0083e5"));
			btnClose.setVisibility(View.VISIBLE);
		}
		switch(mode) {
		case MODE_FIRST: {
			txtForecast.setText(R.string.txt_radio_ad_forecast);
			// visualPlayTime is divided by 60 as an integer, so 150 gives 2 and 59 gives 0.
			txtForecastSub.setText(getString(R.string.txt_radio_ad_forecast_sub, BeatPreference.visualPlayTime / 60));
			break;
		}
		case MODE_SKIP: {
			txtForecast.setText(R.string.txt_radio_ad_forecast);
			txtForecastSub.setText(R.string.txt_radio_ad_forecast_skip);
			break;
		}
		case MODE_YES: {
			// The heart cost shown is the "skip_one" entry of the policy, the same key that skipAd
			// is called with.
			int heartCount = RadioService.adSkipPolicy.get("skip_one");
			txtForecast.setText(getString(R.string.txt_radio_ad_forecast_heart, heartCount));
			txtForecastSub.setText(R.string.txt_radio_ad_forecast_yes);
			break;
		}
		case MODE_SHORTAGE: {
			txtForecast.setText(R.string.txt_radio_ad_forecast_shortage);
			txtForecastSub.setText(R.string.general_close);
			break;
		}
		}
	}
	
	public void onEventMainThread(Events.VideoAdEvent e) {
		// Only type 0 closes the dialog; other VideoAdEvent types are ignored.
		if (e.getType() == 0) {
			dismissAllowingStateLoss();
		}
	}
	
	/**
	 * Static so that it keeps no implicit reference to the fragment; messages reach the dialog
	 * only through ref, and they are dropped once it is cleared or collected.
	 */
	static final class DialogHandler extends Handler {

		final WeakReference<RadioAdForecastDialog> ref;

		public DialogHandler(RadioAdForecastDialog dialog) {
			ref = new WeakReference<RadioAdForecastDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			final RadioAdForecastDialog dialog = ref.get();
			if(dialog != null) {
				switch (msg.what) {
					case 68: {
						// Just wait until the ad video starts playing..
						if(BeatApp.videoAdPlaying) {
							dialog.dismissAllowingStateLoss();
						} else {
							sendMessageDelayed(obtainMessage(68), 100);
						}
						break;
					}
				}
			}
		}

	}

}
