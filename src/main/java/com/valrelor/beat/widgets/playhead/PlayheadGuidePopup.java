/*
 * Shows a guide popup added to a window, which removes itself when tapped or ten seconds after
 * waitRemove is called, and then records in BeatPreference that the guide has been shown. Removal
 * goes through windowManager, which callers must set before either path runs.
 */
package com.valrelor.beat.widgets.playhead;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valrelor.beat.preference.BeatPreference;

public class PlayheadGuidePopup extends LinearLayout implements View.OnClickListener {
  public PlayheadGuidePopup(Context context) { super(context); }

  public PlayheadGuidePopup(Context context, AttributeSet attrs) { super(context, attrs); }

  public PlayheadGuidePopup(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

  @Override
  public void onClick(View view) {
    // Acts only when the clicked view is the popup itself.
    if (view == this) {
      removeGuide();
    }
  }

  protected final void removeGuide() {
    // A null parent means the popup is already removed, so repeated calls do nothing.
    if (getParent() != null) {
      try {
        windowManager.removeViewImmediate(this);

        // The guide is marked as shown only after a successful removal. If removeViewImmediate
        // throws IllegalArgumentException, the preference is left unset.
        BeatPreference.setPlayheadGuideShown();
      } catch (IllegalArgumentException e) {
        Log.e("GuidePopup", "Error on GuidePopup#removeGuide");
      }
    }
  }

  WindowManager windowManager;

  void waitRemove() {
    try {
      // The handler uses the calling thread's looper; 10000 ms is the ten-second delay.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // The parent is checked again because a tap may already have removed the popup.
          if (getParent() != null) { removeGuide(); }
        }
      }, 10000);
    } catch (IllegalStateException e) { Log.e("GuidePopup", "Error on GuidePopup#waitRemove()", e); }
  }
}
