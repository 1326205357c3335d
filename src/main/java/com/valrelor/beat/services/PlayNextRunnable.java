package com.valrelor.beat.services;

/**
 * Calls playNext with afterError true and the count captured when this was created.
 */
final class PlayNextRunnable
  implements Runnable
{
  private BeatPlaybackService playbackService;
  private int nextCount;

  PlayNextRunnable(BeatPlaybackService playbackService, int nextCount)
  {
    this.playbackService = playbackService;
    this.nextCount = nextCount;
  }

  @Override
  public final void run()
  {
    BeatPlaybackService.callPlayNext(this.playbackService, true, this.nextCount);
  }
}
