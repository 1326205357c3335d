package com.valrelor.beat.services;

final class LocalPlaybackRestartRunnable
  implements Runnable
{
  private BeatPlaybackService playbackService;

  LocalPlaybackRestartRunnable(BeatPlaybackService playbackService)
  {
    this.playbackService = playbackService;
  }

  @Override
  public final void run()
  {
    try
    {
      // Waits 150 ms before restarting the current playable; an interrupt only shortens the wait.
      Thread.sleep(150L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    BeatPlaybackService.callRestartCurrent(this.playbackService, true);
  }
}
