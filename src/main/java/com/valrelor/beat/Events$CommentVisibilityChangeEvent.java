package com.valrelor.beat;

public class Events$CommentVisibilityChangeEvent {
	private int visibility;

	/**
	 * Stores the int as given; no range check is made on it.
	 */
	public Events$CommentVisibilityChangeEvent(int v) {
		visibility = v;
	}

	public int getVisibility() {
		return visibility;
	}
}
