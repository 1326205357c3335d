/*
 * Lazily created, synchronized singleton caching BeatApp's dev-build flag, which selects the OAuth
 * client ID used for Google Now.
 */
package com.valrelor.beat.helpers.googlenow;

import com.valrelor.beat.BeatApp;

public final class NowAuthHelper {
	private static NowAuthHelper instance;

	public synchronized static NowAuthHelper getInstance() {
		if (instance == null) {
			instance = new NowAuthHelper();
		}
		return instance;
	}

	boolean isDevBuild;

	private NowAuthHelper() {
		isDevBuild = BeatApp.isDevBuild();
	}
}
