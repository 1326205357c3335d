package com.valrelor.beat;

public class Events$FriendsLoadedEvent {
	int num = 0; 
    /**
     * Stores the count as given; the zero initializer is always overwritten.
     */
    public Events$FriendsLoadedEvent(int n) {
    	num = n;
    }

    public int friendsNum() {
        return num;
    }
}
