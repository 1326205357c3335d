package com.valrelor.beat;

import de.greenrobot.event.EventBus;

public class Events$FriendsListeningCountChanged
{
	public int current = 0;
	public int prev = 0;
	
	public Events$FriendsListeningCountChanged(int current, int prev) 
	{
		this.current = current;
		this.prev = prev;
	}
	
	/**
	 * Builds and posts on the default EventBus in one step; both counts pass through unchanged.
	 */
	public static void post(int current, int prev) {
	    EventBus.getDefault().post(new Events$FriendsListeningCountChanged(current, prev));
	}
}
