/*
 * Wraps calls to the player service and keeps play-time counters in the "player" shared
 * preferences. getCurrentPlayableSync and isPlaying block on the app's synchronous service handle.
 * getCurrentPlayable runs the same lookup on a shared cached pool and returns a Future.
 * accPlayedTime adds each reported duration to a running total and a per-day total, posts the new
 * total on the default EventBus, and then saves all three values.
 */
package com.valrelor.beat.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.concurrent.NamedExecutors;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class PlayerServiceHelper {
    private static String TAG = "beat.player.decode";
	/**
	 * Shared by every getCurrentPlayable call; each call keeps one pool thread busy until the
	 * service listener answers.
	 */
	private static ExecutorService cached = NamedExecutors.newCachedThreadPool("PlayerServiceHelper");

	/**
	 * Returns null when the remote call throws RemoteException, after printing the stack trace.
	 */
	public static IBeatPlayable getCurrentPlayableSync() {
		IBeatPlayerService playerService = BeatApp.getInstance().getPlayerServiceSync();

		IBeatPlayable playable = null;
		try {
			playable = playerService.getCurrentPlayable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return playable;
	}

	/**
	 * The Future yields null when the listener receives no service or the remote call fails; get()
	 * blocks until onConnected has run.
	 */
	public static Future<IBeatPlayable> getCurrentPlayable() {
		return cached.submit(new Callable<IBeatPlayable>(){

			@Override
			public IBeatPlayable call() throws Exception {
				// The latch lets the pool thread wait for the listener, which may run on another
				// thread; the one-slot array carries the result out because captured locals must
				// be final.
				final CountDownLatch waiter = new CountDownLatch(1);
				final IBeatPlayable[] playables = new IBeatPlayable[1];

				BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
					@Override
					public void onConnected(IBeatPlayerService playerService) {
						playables[0] = null;
						if (playerService == null) {
							waiter.countDown();
							return;
						}

						try {
							playables[0] = playerService.getCurrentPlayable();
						} catch (RemoteException re) {}

						waiter.countDown();
					}
				});
				// Waits with no timeout, so the pool thread stays parked until onConnected counts
				// down.
				waiter.await();

				return playables[0];
			}
		});
	}

	/**
	 * Negative durations are ignored, while zero still refreshes the stored day. Example: stored
	 * today=40 and today_played_time=100; a call with 30 on day 40 stores 130, but on day 41 it
	 * stores 30 and re-arms the five-minute flag. cum_played_time grows by 30 either way.
	 */
	public static void accPlayedTime(int playedTime) {
		if (playedTime < 0) {
			return;
		}
        try {
            Calendar calendar = Calendar.getInstance();
            // Only the day of year is stored and compared, so a day change is detected by this
            // number alone.
            int playTimeToday = calendar.get(Calendar.DAY_OF_YEAR);
            new StringBuilder("Played time ").append(playedTime).append("; DAY_OF_YEAR=").append(playTimeToday);

            SharedPreferences preferences = BeatApp.getInstance().getSharedPreferences("player", Context.MODE_PRIVATE);
            int lastTime = preferences.getInt("today", 0);
            int todayPlayedTime = preferences.getInt("today_played_time", 0);
            if (lastTime != playTimeToday) {
                // A new day has started: reset today's counter and re-arm the five-minute tracking flag
                BeatPreference.setTodayFiveMinuteTrackingFlag(true);
                todayPlayedTime = playedTime;
            } else {
                todayPlayedTime += playedTime;
            }

            // The cumulative total is never reset, unlike the per-day value.
            int totalPlayedTime = preferences.getInt("cum_played_time", 0) + playedTime;

            EventBus.getDefault().post(new Events.AccumulatePlayTimeChangeEvent(totalPlayedTime));

            new StringBuilder("Cum-Played time ").append(totalPlayedTime);

            // All three values go into one editor and are written asynchronously by apply().
            preferences.edit().putInt("cum_played_time", totalPlayedTime)
                    .putInt("today_played_time", todayPlayedTime)
                    .putInt("today", playTimeToday).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the remote call throws RemoteException or the service lookup raises
     * IllegalStateException; both are logged.
     */
    public static boolean isPlaying(){
        boolean isPlaying = false;
        try {
            isPlaying = BeatApp.getInstance().getPlayerServiceSync().isPlaying();
        } catch (RemoteException e) {
            Log.e(TAG, "isPlaying()", e);
        } catch (IllegalStateException e) {
            Log.e(TAG,"isPlaying()",e);
        }
        return isPlaying;
    }
}
