/*
 * Applies a resolver lookup result to the playback service's player: the matched TrackContent's id
 * becomes the player's track id.
 */
package com.valrelor.beat.services;

import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

final class LocalTrackMatchHandler
  implements BaseResolver.AlbumListWithTotalCountResultHandler
{
  private BeatPlaybackService.PlayQueueItemRunnable runnable;

  LocalTrackMatchHandler(BeatPlaybackService.PlayQueueItemRunnable runnable)
  {
    this.runnable = runnable;
  }

  @Override
  public final void onError(Throwable throwable)
  {
    throwable.printStackTrace();
  }

  @Override
  public final void onSuccess(Object result)
  {
    TrackContent trackContent = (TrackContent)result;
    // Nothing happens when the player is gone or no track matched; errors are only printed.
    if ((this.runnable.playbackService.mediaPlayer != null) && (trackContent != null))
      this.runnable.playbackService.mediaPlayer.setTrackId(trackContent.getId());
  }
}
