/*
 * Reacts to Google API client connection changes for casting. On a fresh connection it launches
 * the cast receiver application named by the google_cast_appid resource and hands the outcome to
 * CastLaunchResultCallback.
 */
package com.valrelor.beat.services;

import android.os.Bundle;

import com.valrelor.beat.R;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;

final class CastConnectionCallbacks
  implements GoogleApiClient.ConnectionCallbacks
{
  final BeatPlaybackService playbackService;
  private boolean waitingForReconnect = false;

  CastConnectionCallbacks(BeatPlaybackService playbackService)
  {
    this.playbackService = playbackService;
  }

  @Override
  public final void onConnected(Bundle bundle)
  {
    // After a suspension the next onConnected only clears the flag, so a reconnect does not launch
    // the receiver application a second time.
    if (this.waitingForReconnect)
    {
      this.waitingForReconnect = false;
      return;
    }
    new StringBuilder("castApi onConnected:: ").append(bundle);
    if ((this.playbackService.castApiClient != null) && (this.playbackService.castApiClient.isConnected()))
      Cast.CastApi.launchApplication(this.playbackService.castApiClient, this.playbackService.getString(R.string.google_cast_appid), false).setResultCallback(new CastLaunchResultCallback(this));
  }

  @Override
  public final void onConnectionSuspended(int cause)
  {
    new StringBuilder("castApi onConnectionSuspended:: ").append(cause);
    this.waitingForReconnect = true;
  }
}
