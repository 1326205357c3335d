package com.valrelor.beat;

/**
 * No fields; it is posted as a bare signal.
 */
public class Events$HomeScrollIdleEvent {
	public Events$HomeScrollIdleEvent() {
	}
}
