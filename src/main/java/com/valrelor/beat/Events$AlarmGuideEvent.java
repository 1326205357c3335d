package com.valrelor.beat;

/**
 * Tells subscribers whether the alarm guide should be shown or hidden.
 */
public class Events$AlarmGuideEvent
{
	private boolean show = false;

	public Events$AlarmGuideEvent(boolean s)
	{
		show = s;
	}

	public boolean show()
	{
		return show;
	}
}
