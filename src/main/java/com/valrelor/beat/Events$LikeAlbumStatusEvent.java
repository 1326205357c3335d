package com.valrelor.beat;

public class Events$LikeAlbumStatusEvent {
	
	private final String albumId;
	private final boolean liked;
	
	/**
	 * Pairs an album id with its liked state; both are final.
	 */
	public Events$LikeAlbumStatusEvent(String id, boolean like)
	{
		albumId = id;
		liked = like;
	}
	
	public String getAlbumId(){
		return albumId;
	}
	
	public boolean isLiked()
	{
		return liked;
	}
	
}
