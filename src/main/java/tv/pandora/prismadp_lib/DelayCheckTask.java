package tv.pandora.prismadp_lib;

import android.app.Activity;

import java.util.TimerTask;

/**
 * The delayed-start check of a resumed ad: runs chkDelayVOD on the UI thread. The cast needs the
 * layout's context to be an Activity.
 */
public final class DelayCheckTask extends TimerTask {
    private final PrismADPLayout layout;

    public DelayCheckTask(PrismADPLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        ((Activity) layout.mContext).runOnUiThread(new Runnable() {
            public void run() {
                layout.chkDelayVOD();
            }
        });
    }
}
