/*
 * Drives the end-of-clip countdown display. Each progress tick swaps the next-clip text for the
 * jump button and writes the seconds left. When the countdown finishes, it opens the next clip,
 * wrapping to index 0, and finishes this activity.
 */
package com.valrelor.beat.home.beatv;

import android.text.Html;
import android.view.View;

import com.valrelor.beat.widgets.BeatCircleProgressBar;

final class BeatVNextClipCountdownCallback implements BeatCircleProgressBar.OnBeatVProgressCallback {
    private BeatVVideoActivity activity;

    BeatVNextClipCountdownCallback(BeatVVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onProgressing(int progress) {
        // While the countdown runs, the jump button replaces the next-clip text.
        this.activity.touchControllerJumpButton.setVisibility(View.VISIBLE);
        this.activity.touchControllerNextClipText.setVisibility(View.INVISIBLE);
        if (this.activity.touchControllerProgressText.getVisibility() != View.VISIBLE) {
            this.activity.touchControllerProgressText.setVisibility(View.VISIBLE);
        }

        // Progress counts toward the 10000 the bar was created with. Progress 3000 gives 7 + 1 =
        // 8.0, shown as 8. Progress 9950 gives 1.05, which is below 1.1 and so shows the plain
        // next-clip text.
        float time = ((float)(10000 - progress) / 1000f + 1f);
        if ((time >= 1.1)) {
            // The "##" marker in the template is replaced by the whole seconds left, and the
            // result is rendered as HTML.
            this.activity.touchControllerProgressText.setText(Html.fromHtml(this.activity.progressTextStringNSecs.replace("##", String.valueOf((int)time))));
        } else {
            this.activity.touchControllerProgressText.setText(this.activity.progressTextNextClip);
        }

    }

    @Override
    public final void onFinished() {
        // The index wraps the same way as the jump button's; e.g. position 4 on a five-item list
        // goes back to 0.
        int nextPosition = this.activity.currentPosition + 1;
        if (nextPosition >= this.activity.beatVList.size()) {
            nextPosition = 0;
        }

        this.activity.startActivityForResult(BeatVVideoActivity.getInfinitePlayIntent(this.activity, nextPosition), 0);
        this.activity.finish();
    }
}
