/*
 * Runs once a radio session id has been looked up, and uses it to fetch a search-chart banner ad
 * and splice it into the store list. It first asks AdvertisingHelper for the advertising id. The
 * success and failure branches then make the same checkAdNewPolicy request with the same session
 * id, play-time figures and placement name; they differ only in whether the advertising id is set.
 * A non-null ad is inserted into the holder's adapter, which must already be assigned when this
 * runs.
 */
package com.valrelor.beat.widgets.viewholder;

import android.content.Context;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.AdvertisingHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.widgets.StoreListItemRecyclerAdapter;

import java.util.concurrent.Future;

public final class AdIdLookupCallback extends CompleteCallback {
    private final StoreListItemViewHolder holder;
    private final Context context;

    public AdIdLookupCallback(StoreListItemViewHolder holder, Context context) {
        this.holder = holder;
        this.context = context;
    }

    @Override
    protected final void onSuccess(final Object result) {
        // The awaited result is cast to the session id string; a result of any other type makes
        // the cast fail.
        final String radioSessionId = (String) result;
        AdvertisingHelper.getAdvertisingId(new AdvertisingHelper.Callback() {
            @Override
            public final void onSuccess(String advertisingId) {
                RadioService service = new RadioService(context);
                service.advertisingId = advertisingId;
                // The placement name "search_chart_banner" is used twice: once for the debug-mode
                // lookup and once as the requested ad slot.
                Future future = service.checkAdNewPolicy(radioSessionId, BeatPlaybackService.getPlayedTime(), BeatPlaybackService.getTodayPlayedTime(), -1, BeatPreference.isAdDebugMode(context, "search_chart_banner"), true, "search_chart_banner");
                BeatApp.getInstance().then(future, new CompleteCallback() {
                    @Override
                    protected final void onSuccess(Object result) {
                        RadioAd ad = (RadioAd) result;
                        if (ad != null) {
                            StoreListItemRecyclerAdapter adapter = holder.adapter;
                            int size = adapter.compatItems.size();
                            // An empty list gets no ad. Otherwise the ad goes in at index min(size
                            // - 1, 3). With 10 items it lands at index 3; with 2 items it lands at
                            // index 1, just before the last item. The last existing entry
                            // therefore stays last.
                            if (size > 0) {
                                size--;
                                int insertPosition = Math.min(size, 3);
                                adapter.compatItems.add(insertPosition, adapter.new StoreListItemCompat(ad));
                            }
                            // This runs even when nothing was inserted, so a non-null ad on an
                            // empty list still triggers a full rebind.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public final void onFailed(Exception e) {
                RadioService service = new RadioService(context);
                // Without an advertising id the ad request still goes out, with the field
                // explicitly cleared.
                service.advertisingId = null;
                Future future = service.checkAdNewPolicy(radioSessionId, BeatPlaybackService.getPlayedTime(), BeatPlaybackService.getTodayPlayedTime(), -1, BeatPreference.isAdDebugMode(context, "search_chart_banner"), true, "search_chart_banner");
                BeatApp.getInstance().then(future, new CompleteCallback() {
                    @Override
                    protected final void onSuccess(Object result) {
                        RadioAd ad = (RadioAd) result;
                        if (ad != null) {
                            StoreListItemRecyclerAdapter adapter = holder.adapter;
                            int size = adapter.compatItems.size();
                            // The placement rule matches the success branch: index min(size - 1,
                            // 3), and an empty list is skipped.
                            if (size > 0) {
                                size--;
                                int insertPosition = Math.min(size, 3);
                                adapter.compatItems.add(insertPosition, adapter.new StoreListItemCompat(ad));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }
}
