/*
 * Handles the result of launching the cast receiver application. On success it records the session
 * id on the playback service and registers the service's remote media player for messages on its
 * namespace. It then requests player status, whose answer goes to CastStatusResultCallback. On
 * failure it logs the status and shows a connection error.
 */
package com.valrelor.beat.services;

import android.util.Log;

import com.valrelor.beat.R;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

final class CastLaunchResultCallback
  implements ResultCallback
{
  final CastConnectionCallbacks connectionCallbacks;

  CastLaunchResultCallback(CastConnectionCallbacks connectionCallbacks)
  {
    this.connectionCallbacks = connectionCallbacks;
  }

  @Override
  public final void onResult(Result result)
  {
    Cast.ApplicationConnectionResult connectionResult = (Cast.ApplicationConnectionResult)result;
    Status status = connectionResult.getStatus();
    if (status.isSuccess())
    {
      this.connectionCallbacks.playbackService.castSessionId = connectionResult.getSessionId();
      try
      {
        // An IOException here shows an error toast, while a NullPointerException is only logged;
        // in both cases the status request below is still attempted.
        Cast.CastApi.setMessageReceivedCallbacks(this.connectionCallbacks.playbackService.castApiClient,
            this.connectionCallbacks.playbackService.remoteMediaPlayer.getNamespace(),
            this.connectionCallbacks.playbackService.remoteMediaPlayer);
      }
      catch (IOException e)
      {
        Log.e("beat.radio.ccast", "connect remotemediaplayer", e);
        BeatToastDialog.showError(R.string.chromecast_error_connection_failed);
      }
      catch (NullPointerException e)
      {
        Log.e("beat.radio.ccast", "연결된 크롬캐스트가 없음", e);
      }
      try
      {
        // A NullPointerException from the status request is logged with its message only, and no
        // toast is shown.
        this.connectionCallbacks.playbackService.remoteMediaPlayer.requestStatus(this.connectionCallbacks.playbackService.castApiClient)
            .setResultCallback(new CastStatusResultCallback(this));
      }
      catch (NullPointerException e)
      {
        Log.e("beat.radio.ccast", e.getMessage());
      }
    }
    else
    {
      Log.w("beat.radio.ccast", "castapi launch receiver failure:: " + status);
      BeatToastDialog.showError(R.string.chromecast_error_connection_failed);
    }
  }
}
