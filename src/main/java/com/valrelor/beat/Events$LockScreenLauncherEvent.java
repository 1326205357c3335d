package com.valrelor.beat;

public class Events$LockScreenLauncherEvent
{
	private boolean launched = false;
	
	/**
	 * The false initializer is always replaced by the argument.
	 */
	public Events$LockScreenLauncherEvent(boolean l)
	{
		launched = l;
	}
	
	public boolean isLaunched()
	{
		return launched;
	}
}
