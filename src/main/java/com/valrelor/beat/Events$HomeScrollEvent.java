package com.valrelor.beat;

public class Events$HomeScrollEvent {
	public int dy;

	/**
	 * dy is public and signed; its sign is passed through unchanged.
	 */
	public Events$HomeScrollEvent(int dy) {
		this.dy = dy;
	}
}
