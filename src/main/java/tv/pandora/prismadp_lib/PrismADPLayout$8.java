package tv.pandora.prismadp_lib;

import java.util.TimerTask;

/**
 * The once-a-second progress tick of a resumed ad: runs chkTimeLoop, which moves the work onto
 * the UI thread.
 */
public final class PrismADPLayout$8 extends TimerTask {
    private final PrismADPLayout layout;

    public PrismADPLayout$8(PrismADPLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.chkTimeLoop();
    }
}
