/*
 * Completes the cast connection chain. Once the remote player answers the status request, it shows
 * a connected toast without inspecting the result. If the service is playing, it then calls
 * playQueueItem with the current playable and true.
 */
package com.valrelor.beat.services;

import com.valrelor.beat.R;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class CastStatusResultCallback
  implements ResultCallback
{
  private CastLaunchResultCallback launchCallback;

  CastStatusResultCallback(CastLaunchResultCallback launchCallback)
  {
    this.launchCallback = launchCallback;
  }

  @Override
  public final void onResult(Result result)
  {
    RemoteMediaPlayer.MediaChannelResult handler = (RemoteMediaPlayer.MediaChannelResult)result;
    new StringBuilder("requestStatus:: ").append(handler);
    BeatToastDialog.showToast(R.string.chromecast_connected);
    BeatPlaybackService playbackService = this.launchCallback.connectionCallbacks.playbackService;
    if (playbackService.isPlaying())
      playbackService.playQueueItem(playbackService.currentPlayable, true);
  }
}
