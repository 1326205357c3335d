/*
 * Lets the user send one of three reasons for disliking the current track on a radio channel.
 * show() packs the channel and track ids into the arguments. onCreate reads them together with the
 * radio session id from preferences, and closes the dialog when any of them is missing. Each
 * reason button starts the feedback request and closes the dialog right away. When the request
 * later returns true, a TrackDislikeEvent carrying the same reason code is posted on the default
 * EventBus. The container slides up when the dialog starts and slides down on cancel; pausing
 * closes it without animation.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.utils.AnimUtil;

import de.greenrobot.event.EventBus;

/**
 * 노래 싫어요 기능 Dialog
 */
public final class TrackDislikeDialog extends BeatDialogFragment {
  View dialogContainer;
  private View notMyType;
  private View notProperMusic;
  private View notMatched;
  private View cancel;

  String radioSessionId;
  String trackId;
  int channelId;
  RadioService radioService;

  private Animation slideUpAnim;
  private Animation slideDownAnim;

  /**
   * Does nothing when either argument is null. The commit allows state loss so the call can be
   * made after the activity has saved its state, and any exception from it is swallowed, in which
   * case no dialog appears.
   */
  public static void show(FragmentActivity activity, @Nullable RadioChannel radio, @Nullable TrackContent track) {
    if (radio == null || track == null) {
      return;
    }

    final int channelId = radio.getId();
    final String trackId = track.getId();

    Bundle bundle = new Bundle();
    bundle.putInt("channel_id", channelId);
    bundle.putString("track_id", trackId);
    TrackDislikeDialog customDialogFragment = new TrackDislikeDialog();
    customDialogFragment.setArguments(bundle);

    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    // The same tag string is used by TrackDislikeResultDialog.show.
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

    // Read again on every creation; an empty session id counts as missing and closes the dialog
    // below.
    radioSessionId = BeatPreference.getRadioSessionId();

    Bundle arguments = getArguments();
    if (arguments == null || !arguments.containsKey("track_id") || !arguments.containsKey("channel_id")
            || TextUtils.isEmpty(radioSessionId)) {
      // The non-animated path is required here because it never touches dialogContainer, which is
      // still null until onCreateView runs.
      dismiss(false);
      return;
    }

    // The defaults -1 and "" are the values onStart treats as invalid and closes on.
    channelId = arguments.getInt("channel_id", -1);
    trackId = arguments.getString("track_id", "");

    radioService = new RadioService(BeatApp.getInstance());
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Must be requested before the dialog's content is set, so it is called right after the base
    // dialog is built.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    final Window window = dialog.getWindow();
    //noinspection ConstantConditions
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return dialog;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_track_dislike, container, true);

    dialogContainer = v.findViewById(R.id.dialog_track_dislike_container);
    notMyType = v.findViewById(R.id.dialog_track_dislike_not_my_type);
    notProperMusic = v.findViewById(R.id.dialog_track_dislike_not_proper_music);
    notMatched = v.findViewById(R.id.dialog_track_dislike_not_match);
    cancel = v.findViewById(R.id.dialog_track_dislike_cancel);

    // Kept invisible until the slide-up animation starts, so the sheet does not appear at its
    // final position before it animates in.
    dialogContainer.setVisibility(View.INVISIBLE);

    slideUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
    slideUpAnim.setAnimationListener(new AnimUtil.SimpleAnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        dialogContainer.setVisibility(View.VISIBLE);
      }
    });

    // Hiding and then dismissing when this animation ends is how every animated close, including
    // cancel, finishes.
    slideDownAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_2);
    slideDownAnim.setAnimationListener(new AnimUtil.SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        dialogContainer.setVisibility(View.INVISIBLE);
        dismiss();
      }
    });

    notMyType.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Sends reason "dislike". The dialog closes immediately after the request starts, without
        // waiting for it. The callback posts the event only when the result, cast to Boolean, is
        // true.
        then(radioService.sendTrackDislikeFeedback(radioSessionId, channelId, trackId, "dislike"), new CompleteCallback() {
          @Override
          protected void onSuccess(Object result) {
            if ((Boolean) result) {
              EventBus.getDefault().post(new Events.TrackDislikeEvent("dislike"));
            }
          }
        });

        // Closes only while the fragment is still attached to its activity.
        if (isAdded()) {
          dismiss();
        }
      }
    });

    notProperMusic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Same flow as above with the reason code "wrong".
        then(radioService.sendTrackDislikeFeedback(radioSessionId, channelId, trackId, "wrong"), new CompleteCallback() {
          @Override
          protected void onSuccess(Object result) {
            if ((Boolean) result) {
              EventBus.getDefault().post(new Events.TrackDislikeEvent("wrong"));
            }
          }
        });

        if (isAdded()) {
          dismiss();
        }
      }
    });

    notMatched.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Same flow with the reason code "mismatch".
        then(radioService.sendTrackDislikeFeedback(radioSessionId, channelId, trackId, "mismatch"), new CompleteCallback() {
          @Override
          protected void onSuccess(Object result) {
            if ((Boolean) result) {
              EventBus.getDefault().post(new Events.TrackDislikeEvent("mismatch"));
            }
          }
        });

        if (isAdded()) {
          dismiss();
        }
      }
    });

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancel sends no feedback and closes through the slide-down animation.
        dismiss(true);
      }
    });

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (channelId < 0 || TextUtils.isEmpty(trackId)) {
      dismiss(false);
    }
    // The animation's start listener is what makes the container visible.
    dialogContainer.startAnimation(slideUpAnim); // dialogContainer.setVisibility(View.VISIBLE) 작업을 하는 animation
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving the foreground always closes the dialog at once, so it never survives a pause.
    dismiss(false);
  }

  /**
   * With animated true, the slide-down end listener performs the dismissal, so onCreateView must
   * have run first. With false, the dialog closes immediately.
   */
  public void dismiss(boolean animated) {
    if (animated) {
      dialogContainer.startAnimation(slideDownAnim);
    } else {
      dismiss();
    }
  }

}
