package com.valrelor.beat;

public class Events$ChangeLocalAlbumOrderEvent {
	/**
	 * Public and not final; the order key is stored as passed, null included.
	 */
	public String orderBy;

	public Events$ChangeLocalAlbumOrderEvent(String orderBy) {
		this.orderBy = orderBy;
	}

}
