package com.valrelor.beat;

public class Events$NextPodCastEpisodeEvent {
	private final int episode;

	/**
	 * Stores the episode number as given, with no range check.
	 */
	public Events$NextPodCastEpisodeEvent(int episode) {
		this.episode = episode;
	}

    public int getEpisode() {
        return episode;
    }
}
