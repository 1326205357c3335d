package com.valrelor.beat;

public class Events$BlockStateChangedEvent {
    public static final int BLOCK_USER = 0;
    public static final int UNBLOCK_USER = 1;
	
	private String userId;
	private int mode;
	
	/**
	 * mode should be BLOCK_USER or UNBLOCK_USER; any other value is stored unchecked.
	 */
	public Events$BlockStateChangedEvent(String userId, int mode)
	{
		this.userId = userId;
		this.mode = mode;
	}
	
	public String getUserId(){ return userId; }
	public int getMode(){ return mode; }
}
