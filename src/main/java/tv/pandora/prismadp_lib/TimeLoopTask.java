package tv.pandora.prismadp_lib;

import java.util.TimerTask;

/**
 * The once-a-second progress tick of a resumed ad: runs chkTimeLoop, which moves the work onto
 * the UI thread.
 */
public final class TimeLoopTask extends TimerTask {
    private final PrismADPLayout layout;

    public TimeLoopTask(PrismADPLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.chkTimeLoop();
    }
}
