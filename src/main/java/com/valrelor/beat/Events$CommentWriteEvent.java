package com.valrelor.beat;

/**
 * Holds no fields; posting it is the whole message.
 */
public class Events$CommentWriteEvent {
	public Events$CommentWriteEvent() {
	}
}
