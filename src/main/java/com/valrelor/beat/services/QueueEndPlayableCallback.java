/*
 * Handles the current playable fetched when the play queue ends. An error is logged and stops the
 * service with stop(true), while a result is passed to callShowQueueEnd with 0.
 */
package com.valrelor.beat.services;

import android.util.Log;

final class QueueEndPlayableCallback
  implements IBeatPlayContext.PlayableResultCallback
{
  private BeatPlaybackService playbackService;

  QueueEndPlayableCallback(BeatPlaybackService playbackService)
  {
    this.playbackService = playbackService;
  }

  @Override
  public final void onError(Throwable throwable)
  {
    Log.e("beat.player", "onQueueEnds::getCurrentPlayable", throwable);
    this.playbackService.stop(true);
  }

  @Override
  public final void onResult(IBeatPlayable playable)
  {
    BeatPlaybackService.callShowQueueEnd(this.playbackService, playable, 0);
  }
}
