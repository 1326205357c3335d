/*
 * Receives a radio session policy when an asynchronous task completes and posts its credits as a
 * CreditPolicyUpdateEvent. When credits are positive, it also grants the decoder radio play
 * rights.
 */
package com.valrelor.beat.services;

import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.RadioSessionPolicy;
import com.valrelor.beat.audio.BeatMediaPlayer;
import com.valrelor.beat.audio.DecodeExecutor;
import com.valrelor.beat.concurrent.CompleteCallable;

import de.greenrobot.event.EventBus;

final class CreditPolicyCompleteCallable
  implements CompleteCallable
{
  private BeatPlaybackService.CalculatePlayTimeHandler handler;

  CreditPolicyCompleteCallable(BeatPlaybackService.CalculatePlayTimeHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public final void onComplete(Object result, Throwable error)
  {
    RadioSessionPolicy policy = (RadioSessionPolicy)result;
    double credits;
    // A null result counts as 0 credits, and the error argument is never examined, so a failed
    // call still posts an update with 0.
    if (policy == null)
      credits = 0.0D;
    else
      credits = policy.getCredits();
    EventBus.getDefault().post(new Events.CreditPolicyUpdateEvent(credits));
    // Positive credits on a BeatMediaPlayer turn off preview mode; zero credits leave the decoder
    // flags as they were.
    if ((credits > 0.0D) && ((this.handler.playbackService.mediaPlayer instanceof BeatMediaPlayer)))
    {
      DecodeExecutor decodeExecutor = ((BeatMediaPlayer)this.handler.playbackService.mediaPlayer).decodeExecutor;
      decodeExecutor.hasRadioPlayRights = true;
      decodeExecutor.previewMode = false;
    }
  }
}
