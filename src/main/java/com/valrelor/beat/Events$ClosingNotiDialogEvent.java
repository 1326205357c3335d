package com.valrelor.beat;

/**
 * Both fields are public and mutable; type codes are not checked here.
 */
public class Events$ClosingNotiDialogEvent {
	public int type;
	public String contextId;
	
	public Events$ClosingNotiDialogEvent(int type, String contextId) {

		this.type = type;
		this.contextId = contextId;
	}

}
