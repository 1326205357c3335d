package com.valrelor.beat;

/**
 * Carries one play-time total; there is no setter, so it is fixed once built.
 */
public class Events$AccumulatePlayTimeChangeEvent
{
	private int accumulatePlayTime = 0;
	public Events$AccumulatePlayTimeChangeEvent(
			int accumulatePlayTime) {
		this.accumulatePlayTime = accumulatePlayTime;
	}
	public int getAccumulatePlayTime() {
		return accumulatePlayTime;
	}

}
