package com.valrelor.beat;

/**
 * Carries no data; subscribers react to the event type alone.
 */
public class Events$CommentDeleteEvent {
	public Events$CommentDeleteEvent() {
	}
}
