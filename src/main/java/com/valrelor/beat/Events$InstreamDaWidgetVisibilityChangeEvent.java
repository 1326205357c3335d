package com.valrelor.beat;

public class Events$InstreamDaWidgetVisibilityChangeEvent {
    private int visibility;
    private int delay;

    public Events$InstreamDaWidgetVisibilityChangeEvent(int visibility, int delay_milli) {
        this.visibility = visibility;
        // Zero or negative delays become 0, e.g. -500 gives 0, so getDelay never returns a
        // negative.
        this.delay = delay_milli <= 0 ? 0 : delay_milli;
    }

    public int getVisibility() {
        return visibility;
    }

	public int getDelay() {
		return delay;
	}
}
