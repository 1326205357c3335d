package com.valrelor.beat;

public class Events$CountryChangedEvent {

	Boolean global;
	
	public Events$CountryChangedEvent(Boolean global)
	{
		this.global = global;
	}
	
	/**
	 * Unboxes global, so a null passed to the constructor throws NullPointerException here.
	 */
	public boolean isGlobalVersion(){ return global; }
	
}
