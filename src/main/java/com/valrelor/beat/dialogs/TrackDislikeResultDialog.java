/*
 * Shows a short message confirming the dislike reason; it closes on the first touch, after 3
 * seconds, or on pause. show() passes the reason string as the argument "type". onCreateView maps
 * "dislike" and "wrong" to one message and "mismatch" to another, and closes for any other value.
 * onStart schedules the auto-close runnable on the text view, and the overridden dismiss removes
 * that runnable from the same view.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valrelor.beat.R;

/**
 * 노래 싫어요 결과의 메시지를 알려주는 dialog
 */
public final class TrackDislikeResultDialog extends BeatDialogFragment {

  private TextView descTextView;
  private Runnable dialogDismissRunnable;

  private String type;

  /**
   * A null or empty type shows nothing. As in TrackDislikeDialog, the commit allows state loss and
   * exceptions are swallowed.
   */
  public static void show(FragmentActivity activity, @Nullable String type) {
    if (TextUtils.isEmpty(type)) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("type", type);
    TrackDislikeResultDialog customDialogFragment = new TrackDislikeResultDialog();
    customDialogFragment.setArguments(bundle);

    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    final String dialogTag = "daily_heart_dialog";

    try {
      fragmentManager.beginTransaction().add(customDialogFragment, dialogTag).commitAllowingStateLoss();
    } catch (Exception e) {
      // ignored
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BlackToolbarTheme);

    Bundle arguments = getArguments();
    if (arguments == null || !arguments.containsKey("type")) {
      dismiss();
      return;
    }

    type = arguments.getString("type", "");

    // The isAdded check keeps the delayed close from dismissing a fragment that is no longer
    // attached.
    dialogDismissRunnable = new Runnable() {
      @Override
      public void run() {
        if (isAdded()) {
          dismiss();
        }
      }
    };
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    final Window window = dialog.getWindow();
    //noinspection ConstantConditions
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return dialog;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_track_dislike_result, container, true);

    descTextView = (TextView) v.findViewById(R.id.dialog_track_dislike_result_desc);

    // Closes on the first touch event of any kind. Returning false leaves the event unconsumed.
    v.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        dismiss();
        return false;
      }
    });

    switch (type) {
      case "dislike":
      case "wrong":
        descTextView.setText(getString(R.string.track_dislike_result_not_my_type_or_proper));
        break;
      case "mismatch":
        descTextView.setText(getString(R.string.track_dislike_result_not_matched));
        break;
      // An unknown type, for example "skip", closes the dialog instead of showing an empty
      // message.
      default:
        dismiss();
        break;
    }

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (TextUtils.isEmpty(type)) {
      dismiss();
    }
    // Auto-closes after 3000 ms. It is posted on descTextView so that dismiss can cancel it with
    // removeCallbacks on the same view.
    descTextView.postDelayed(dialogDismissRunnable, 3000);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    dismiss();
  }

  @Override
  public void dismiss() {
    super.dismiss();
    descTextView.removeCallbacks(dialogDismissRunnable);
  }

}
