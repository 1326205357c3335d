package com.dorretec.android.view;

public interface ManVideoPlayerListener {
	/**
	 * Called with 1 after completion and with -800 when player setup fails.
	 */
	public abstract void onManPlayerReceive(int nResonCode);

	//1 : Contents End
	// -x: Error
}
