/*
 * Creates BeatSecurity objects through a static default factory, and createInstance hands each
 * context to that factory.
 */
package com.valrelor.beat;

import android.content.Context;

public abstract class BeatSecurityFactory {
	public abstract BeatSecurity create(Context context);

	private static BeatSecurityFactory defaultFactory = new BeatSecurityFactory() {

		@Override
		public BeatSecurity create(Context context) {
			return new BeatSecurity(context);
		}
	};

	public static BeatSecurity createInstance(Context context) {
		return defaultFactory.create(context);
	}

}
