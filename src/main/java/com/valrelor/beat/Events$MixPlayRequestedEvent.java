package com.valrelor.beat;

public class Events$MixPlayRequestedEvent {
	private final String mixId;
	private final String playableId;
    private final boolean fromUser;

	public Events$MixPlayRequestedEvent(String mixId, String playableId, boolean fromUser) {
		this.mixId = mixId;
		this.playableId = playableId;
        this.fromUser = fromUser;
    }

	/**
	 * Only silences an unused-declaration inspection; behaviour is unchanged.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public String getMixId() {
		return mixId;
	}

	public String getPlayableId() {
		return playableId;
	}

    /**
     * Tells requests started by the user apart from the others.
     */
    public boolean isFromUser() {
        return fromUser;
    }
}
