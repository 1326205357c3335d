/*
 * Reads the Google Play services advertising id on a background thread and reports it to a
 * callback on the main thread. That id is used to claim campaign rewards through RadioService.
 * Joined campaigns are saved in Realm as a campaign key and package name. checkRewardAdpopcorn
 * later claims the reward for each saved campaign whose package is installed. A successful claim
 * deletes the records for that key.
 */
package com.valrelor.beat.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.cache.AdpopcornCampaignCache;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.Map;

public final class AdvertisingHelper extends AsyncTask<Void, Void, String> {
	private Callback callback;
	/**
	 * Written in doInBackground and read in onPostExecute. AsyncTask runs those two in order, so
	 * the value set in the background is seen on the main thread.
	 */
	private Exception failure;

	public interface Callback {
		void onSuccess(String advertisingId);

		void onFailed(Exception e);
	}

	public interface OnClearAdListener {
		void onClear(Map<String, Object> campaign);
	}

	@Override
	protected String doInBackground(Void... params) {
		return getAdvertisingIdString();
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		// Failure is decided by this field, not by the result, because a failed lookup still
		// returns an empty string.
		if (failure != null) {
			callback.onFailed(failure);
		} else {
			callback.onSuccess(s);
		}
	}

	/**
	 * Private, so instances are created only through getAdvertisingId, which always supplies a
	 * callback.
	 */
	private AdvertisingHelper(Callback callback) {
		this.callback = callback;
	}

	private String getAdvertisingIdString() {
		AdvertisingIdClient.Info adInfo = null;
		try {
			// This call blocks, which is why it runs inside doInBackground.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BeatApp.getInstance());
		} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException exception) {
			exception.printStackTrace();
			failure = exception;
		}
		// A null result with no exception is still reported as a failure, through a
		// NullPointerException.
		if (adInfo == null) {
			if (failure == null) {
				failure = new NullPointerException("Could not get AdvertisingIdClient.Info");
			}
			return "";
		}
		return adInfo.getId();
	}

	/**
	 * AsyncTask.execute must be called from the main thread.
	 */
	public static void getAdvertisingId(Callback callback) {
		(new AdvertisingHelper(callback)).execute();
	}

	public static void rewardAdpopcorn(final String campaignKey, final Map<String, Object> campaign, final OnClearAdListener onClearAdListener) {
		getAdvertisingId(new AdvertisingHelper.Callback() {
			@Override
			public void onSuccess(String advertisingId) {
				RadioService radioService = new RadioService(BeatApp.getInstance());
				radioService.advertisingId = advertisingId;
				BeatApp.getInstance().then(radioService.completeAdpopcorn(campaignKey),
						new CompleteCallable<Boolean>() {
							@Override
							public void onComplete(Boolean result, Throwable error) {
								// An error is only logged; the result is still checked below.
								if (error != null) {
									Log.i("AdvertisingHelper", "Reward Failed: " + error.getMessage());
								}
								// Boolean.TRUE.equals treats a null result as no reward.
								if (Boolean.TRUE.equals(result)) {
									// checkRewardAdpopcorn passes a null listener and campaign, so
									// the listener is called only when one was given.
									if (null != onClearAdListener) {
										onClearAdListener.onClear(campaign);
									}
									Log.i("AdvertisingHelper", " rewarded + " + campaignKey);
									// Removing the records for this key stops checkRewardAdpopcorn
									// from claiming the same campaign again.
									Realm realm = Realm.getDefaultInstance();
									realm.executeTransactionAsync(new Realm.Transaction() {
										@Override
										public void execute(Realm realm) {
											RealmResults<AdpopcornCampaignCache> adpopcornCampaignCaches;
											adpopcornCampaignCaches = realm.where(AdpopcornCampaignCache.class).equalTo("campaignKey", campaignKey).findAll();
											adpopcornCampaignCaches.deleteAllFromRealm();
										}
									});
									// The async transaction runs on its own background Realm, so
									// closing this instance right after queueing it leaves that
									// transaction to run.
									realm.close();
								}
							}
						});
			}

			@Override
			public void onFailed(Exception e) {
				Log.i("AdvertisingHelper", "Reward Failed: " + e.getMessage());
			}
		});
	}

	/**
	 * Starts one asynchronous claim per saved campaign whose package is installed. The results
	 * arrive later through rewardAdpopcorn.
	 */
	public static void checkRewardAdpopcorn() {
		Realm realm = Realm.getDefaultInstance();
		try {
			RealmResults<AdpopcornCampaignCache> adpopcornCampaignCaches;
			adpopcornCampaignCaches = realm.where(AdpopcornCampaignCache.class).findAll();
			for (AdpopcornCampaignCache adpopcornCampaignCache : adpopcornCampaignCaches) {
				if (DeviceInfoHelper.getInstance().isPackageInstalled(adpopcornCampaignCache.realmGet$packageName())) {
					rewardAdpopcorn(adpopcornCampaignCache.realmGet$campaignKey(), null, null);
				}
			}
		} finally {
			// Closed in finally, so the Realm instance is released even if a lookup throws.
			realm.close();
		}
	}

	public static void addUserParticipatedAdpopcornCampaign(final String campaignKey, final String packageName) {
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransactionAsync(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				// Saves the campaign key and package name that checkRewardAdpopcorn later reads.
				realm.insertOrUpdate(new AdpopcornCampaignCache(campaignKey, packageName));
			}
		});
		realm.close();
	}

}
