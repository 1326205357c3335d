package com.valrelor.beat;

public class Events$ChangeLocalTrackOrderEvent {
	/**
	 * Public and not final; the order key is stored as passed, null included.
	 */
	public String orderBy;

	public Events$ChangeLocalTrackOrderEvent(String orderBy) {
		this.orderBy = orderBy;
	}

}
