/*
 * Turns player broadcasts into EventBus events. onReceive gets the player service from the app,
 * then hands the intent to onReceiveImpl. That method reads the playing state and the play
 * context, and posts an event matched to the action. Metadata, prepare and play-state changes are
 * posted as sticky events. All other handled actions are posted as plain events.
 */
package com.valrelor.beat.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.utils.BeatUtil;

import de.greenrobot.event.EventBus;

public class PlayerServiceBroadcastReceiver extends BroadcastReceiver {

	public PlayerServiceBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		// The intent is handled only once the app supplies a connected player service.
		BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {

			@Override
			public final void onConnected(IBeatPlayerService playerService) {
				try {
					onReceiveImpl(intent, playerService, false);
				} catch (Exception e) {
					Log.w("beat.player.receiver", "playStateReceiver", e);
					// Any exception from the handler, for example from a null action or missing
					// extras, is logged, and the intent is removed as a sticky broadcast.
					BeatApp.getInstance().removeStickyBroadcast(intent);
				}
			}
		});
	}

	/**
	 * When remote is true, an action that none of the branches handle is re-sent as an app
	 * broadcast; onReceive passes false, so such actions are dropped there.
	 */
	static void onReceiveImpl(Intent intent, IBeatPlayerService service, boolean remote) {

		if (intent == null)
			return;

		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		boolean isPlaying = false;
		IBeatPlayContext playContext = null;
		// If either call throws NullPointerException or RemoteException, isPlaying stays false and
		// playContext stays null, and the events carry those defaults.
		try {
			isPlaying = service.isPlaying();
			playContext = service.getPlayContext();
		} catch (NullPointerException e) {
		} catch (RemoteException e) {
		}

		// status message is built but not logged
		new StringBuilder("Player Status changed:: ").append(action).append(" w/extra ")
				.append(BeatUtil.bundleToString(bundle));

        if (action.equals("com.valrelor.beat.metachanged")) {
			// A sticky post keeps the latest event of this type, so subscribers that register
			// later still receive it.
			EventBus.getDefault().postSticky(new Events.PlayMetaChangeEvent(playContext, isPlaying,
					bundle.getLong("duration"), bundle.getLong("position")));
		} else if (action.equals("com.valrelor.beat.preparechanged")) {
			EventBus.getDefault().postSticky(
					new Events.PlayPrepareChangeEvent(playContext, bundle.getBoolean("request")));
		} else if (action.equals("com.valrelor.beat.playstatechanged")) {
			EventBus.getDefault().postSticky(new Events.PlayStateChangeEvent(playContext, isPlaying,
					bundle.getLong("duration"), bundle.getLong("position")));
		} else if (action.equals("com.valrelor.beat.stopself")) {
			EventBus.getDefault().post(new Events.PlayerStopEvent());
		} else if (action.equals("com.valrelor.beat.queueend")) {
			EventBus.getDefault().post(
					new Events.PlayerQueueEndEvent((IBeatPlayContext) bundle.getParcelable("playContext"),
							(IBeatPlayable) bundle.getParcelable("playable")));
		} else if (action.equals("com.valrelor.beat.position.passed")) {
			// A missing seconds extra defaults to 60.
			int positionPassed = bundle.getInt("seconds", 60);
			String trackId = bundle.getString("trackId");
			EventBus.getDefault().post(new Events.RadioStreamPositionEvent(trackId, positionPassed));
		} else if (action.equals("com.valrelor.beat.event.onnext")) {
			int curSeconds = bundle.getInt("current_seconds");
			int duration = bundle.getInt("duration");
			boolean isSkip = bundle.getBoolean("skip");
			String trackId = null;
			IBeatPlayable playable = (IBeatPlayable) bundle.getParcelable("current_playable");
			// A missing current_playable gives a null trackId in the event.
			trackId = playable != null? playable.getTrackId() : null;
			EventBus.getDefault().post(new Events.OnPlayerNext(curSeconds, duration, trackId, isSkip));
		} else if (remote) {
			BeatApp.getInstance().sendBroadcast(intent);
		}

	}
}
