/*
 * Keeps a process-wide, in-memory map from string ids to integer view sizes so they can be read
 * again later.
 */
package com.valrelor.beat.helpers;

import com.valrelor.beat.BeatApp;

import java.util.HashMap;

public final class ViewSizeHelper {
	private static ViewSizeHelper instance;
	public static synchronized ViewSizeHelper getInstance() {
		if(instance == null) instance = new ViewSizeHelper();
		return instance;
	}

	private HashMap<String, Integer> viewSizeData = new HashMap<String, Integer>();
	private ViewSizeHelper() {
		BeatApp.getInstance().getResources();
	}

	public final boolean hasValue(final String id) {
		return viewSizeData.containsKey(id);
	}

	public final void putValue(final String id, final int pixel) {
		viewSizeData.put(id, pixel);
	}

	public final void removeValue(final String id) {
		viewSizeData.remove(id);
	}

	/**
	 * The cast truncates toward zero, so 12.9f is stored as 12.
	 */
	public final void putValue(final String id, final float value) {
		viewSizeData.put(id, (int) value);
	}

	/**
	 * A missing id returns -1, which looks the same as a stored -1. Use hasValue to tell the two
	 * apart.
	 */
	public final int getValue(final String id) {
		if(viewSizeData.containsKey(id)) {
			return viewSizeData.get(id);
		}
		return -1;
	}
}
