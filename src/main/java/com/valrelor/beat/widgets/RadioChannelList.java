/*
 * Shows the radio home as a vertical RecyclerView whose rows are RadioChannelItemCompat entries
 * kept in compatItems, and fades rows tagged "alpha_changing" as they near the top or bottom of
 * the screen. setChannels builds the rows in a fixed order through a chain of callbacks: header,
 * notice ads, situation recommendation, setting row, channel row, one ad row, then the remaining
 * sections. The ads bundle and the situation item each come from one of three places: a fresh
 * cache entry, a stale disk copy followed by a silent server refresh, or a server call that the
 * list waits on when no copy exists. The See more button moves rows from hiddenItems into
 * compatItems.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.RadioChannelListRecyclerAdapter;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelItemCompat;
import com.valrelor.beat.api.model.RadioChannelListAdsBundle;
import com.valrelor.beat.api.model.RadioSection;
import com.valrelor.beat.api.model.SituationRecoChannelItem;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.home.BeatVFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.radio.RadioChannelListItemClickListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RadioChannelList extends LinearLayout {

    public LoadingCheckableRecyclerView channelRecyclerView;
    /**
     * Set from the first-show preference in setChannels; when true the header row is left out.
     */
    public boolean isNewUserMode = false;

    RadioChannelListRecyclerAdapter radioChannelListRecyclerAdapter;
    /**
     * Rows held back behind the SEE_MORE row; each See more click moves them into compatItems in
     * batches of up to 20 channel rows.
     */
    List<RadioChannelItemCompat> hiddenItems;
    /**
     * Backing list given to the adapter at construction; setChannels clears and rebuilds it, and
     * every change made here is followed by notifyDataSetChanged.
     */
    List<RadioChannelItemCompat> compatItems;
    /**
     * When true, setChannels skips the situation recommendation row and goes straight to the
     * setting row.
     */
    boolean isGlobalVersion = false;

    /**
     * Pixel limits derived from screenHeight in init, at 30%, 20% and 95% of the display height,
     * used to fade rows near the screen edges.
     */
    private int thresholdUpper;
    private int thresholdUpperSub;
    private int thresholdLower;
    private int screenHeight;

    private String radioSessionId;
    private LinearLayoutManager linearLayoutManager;

    public RadioChannelList(Context context) {
        super(context);
        this.hiddenItems = new ArrayList<>();
        this.init();
    }

    public RadioChannelList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.hiddenItems = new ArrayList<>();
        this.init();
    }

    public RadioChannelList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.hiddenItems = new ArrayList<>();
        this.init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_radio_channel_list, this);

        channelRecyclerView = (LoadingCheckableRecyclerView) findViewById(R.id.view_radio_channel_recycler_view);
        channelRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    EventBus.getDefault().post(new Events.HomeScrollIdleEvent());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                EventBus.getDefault().post(new Events.HomeScrollEvent(dy));

                int childCount = channelRecyclerView.getChildCount();

                if (childCount == 0) return;

                for (int i = 0; i < childCount; i++) {
                    View child = channelRecyclerView.getChildAt(i);
                    Object tag = child.getTag();

                    // Only rows whose tag string is "alpha_changing" are faded; untagged rows keep
                    // their alpha.
                    if (tag == null) {
                        continue;
                    }

                    if ("alpha_changing".equals(tag.toString())) {
                        int childBottom = child.getBottom();
                        float childTransparency = 1.0f;

                        // With a 2000 px display the limits are 600, 400 and 1900: a bottom of 500
                        // gives (500-400)/200 = 0.5, a bottom of 300 falls under the 0.2 floor, a
                        // bottom of 1950 gives 50/100 = 0.5, and any bottom strictly between 600
                        // and 1900 is fully opaque.
                        if (childBottom > thresholdUpper && childBottom < thresholdLower) {
                            childTransparency = 1.0f;
                        } else {
                            if (childBottom <= thresholdUpper) {
                                // 30% 이상 위로 있는 녀석들
                                childTransparency = Math.max(0.2f, (childBottom - thresholdUpperSub) / (float) (thresholdUpper - thresholdUpperSub));
                            } else {
                                // 95% 이상 아래로 있는 녀석들
                                childTransparency = Math.max(0.2f, (screenHeight - childBottom) / (float) (screenHeight - thresholdLower));
                            }
                        }

                        // Alpha is recomputed for every visible tagged row on each scroll
                        // callback, so a row goes back to 1.0 once it returns inside the band.
                        child.setAlpha(childTransparency);
                    }
                }
            }
        });

        compatItems = new ArrayList<>();
        radioChannelListRecyclerAdapter = new RadioChannelListRecyclerAdapter(compatItems);

        radioChannelListRecyclerAdapter.onSeeMoreClickListener = new SeeMoreButton.OnClickListener() {
            @Override
            public void onSeeMoreButtonClick() {
                List<RadioChannelItemCompat> holdingRemoveLaterList = new ArrayList<>();
                int insertCnt = 0;

                // Takes hidden rows in order, counting only CHANNEL rows, and stops right after
                // the 20th channel; non-channel rows found before that point move along with them.
                for(RadioChannelItemCompat item : hiddenItems) {
                    holdingRemoveLaterList.add(item);
                    if(item.type.equals(RadioChannelItemCompat.ITEM_TYPE.CHANNEL)) {
                        insertCnt += 1;
                    }
                    if(insertCnt >= 20) {
                        break;
                    }
                }
                // Moved rows leave hiddenItems so the next click continues where this one stopped.
                hiddenItems.removeAll(holdingRemoveLaterList);

                boolean isInsertedRemoveLaterList = false;
                for(int i=0;i<compatItems.size();i++){
                    RadioChannelItemCompat item = compatItems.get(i);
                    if(item.type.equals(RadioChannelItemCompat.ITEM_TYPE.SEE_MORE)) {
                        // Fewer than 20 channels means hiddenItems ran out, so the SEE_MORE row is
                        // dropped; otherwise it stays below the new batch. For example, 25 hidden
                        // channels take two clicks: 20 with the button kept, then 5 with it
                        // removed.
                        isInsertedRemoveLaterList = insertCnt < 20;
                        if(isInsertedRemoveLaterList) {
                            compatItems.remove(item);
                        }
                        // Inserting at the old SEE_MORE index puts the batch where the button was,
                        // pushing a kept button below it.
                        compatItems.addAll(i, holdingRemoveLaterList);
                        break;
                    }
                }

                radioChannelListRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCloseButtonClick() {
            }
        };

        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        channelRecyclerView.setLayoutManager(linearLayoutManager);
        channelRecyclerView.setAdapter(radioChannelListRecyclerAdapter);

        // Thresholds are fixed from the display size at construction and are not updated
        // afterwards.
        screenHeight = ScreenUtil.getDisplaySize().y;
        thresholdUpper = (int)(screenHeight * 0.3f);
        thresholdUpperSub = (int)(screenHeight * 0.2f);
        thresholdLower = (int)(screenHeight * 0.95f);
    }

    /**
     * Rebuilds the whole list for the given sections: the first section supplies the channel row
     * and each later section becomes a row of its own.
     */
    public void setChannels(final List<RadioSection> sections, String radioSessionId) {
        // This stays true until channelListCallback runs. A null ads bundle still builds the
        // list, just without any ad rows.
        channelRecyclerView.isLoadingInProgress = true;

        // Stored for the server calls below and also handed to the adapter.
        this.radioSessionId = radioSessionId;
        radioChannelListRecyclerAdapter.radioSessionId = radioSessionId;

        // Clear items
        compatItems.clear();

        // Check first show
        isNewUserMode = BeatPreference.isFirstRadioShow(getContext());
        isGlobalVersion = BeatPreference.isGlobalVersion();

        final List<RadioChannel> channels = new ArrayList<>();
        // With null or empty sections the channel row gets an empty list and
        // BeatApp.promotionChannel is left as it was.
        if (sections != null && sections.size() > 0) {
            channels.addAll(sections.get(0).getChannels());

            RadioChannel homeChannel = null;
            List<RadioChannel> promotionChannels = sections.get(0).getPromotionChannels();

            // The first promotion channel, if any, becomes the home channel and is published on
            // BeatApp.promotionChannel; otherwise that field is cleared.
            if(promotionChannels != null && promotionChannels.size() > 0) {
                BeatApp.promotionChannel = promotionChannels.get(0);
                homeChannel = promotionChannels.get(0);
            } else {
                BeatApp.promotionChannel = null;
            }

            if(homeChannel == null) {
                // Without a promotion, the channel last played for five minutes is used if it is
                // in this section; -1 means none is stored, and because the loop does not break,
                // the last matching id wins.
                int last5MinutePlayedChannelId = BeatPreference.getLast5MinutePlayedChannel();
                if( last5MinutePlayedChannelId != -1) {
                    for (RadioChannel channel : channels) {
                        if (last5MinutePlayedChannelId == channel.getId()) {
                            homeChannel = channel;
                        }
                    }
                }
            }

            if(homeChannel != null) {
                //이미 존재하는 채널은 제외
                Iterator<RadioChannel> it = channels.iterator();
                while(it.hasNext()) {
                    if(homeChannel.equals(it.next())) {
                        it.remove();
                    }
                }

                channels.add(0, homeChannel);
            }
        }

        if (!isNewUserMode) {
            // First channel list item is header.
            compatItems.add(new RadioChannelItemCompat(RadioChannelItemCompat.ITEM_TYPE.HEADER));
        }

        // One ad slot per eight channels after the first two, rounded down, plus one: 18 channels
        // give 16/8+1 = 3, and 0 to 9 channels give 1 because Java integer division truncates
        // toward zero.
        int adChannelCount = (channels.size() - 2) / 8 + 1;

        // First step of the chain: receives the ads bundle, or null when none could be loaded, and
        // appends its notice rows right after the header.
        final BeatVFragment.BeatVCompatItemCallback<RadioChannelListAdsBundle> bundleCallback = new BeatVFragment.BeatVCompatItemCallback<RadioChannelListAdsBundle>() {
            @Override
            public void notifyEnd(RadioChannelListAdsBundle bundle) {
                if(bundle != null) {
                    //채널 상단 공지 아래 추가
                    List<RadioAd> radioAds = bundle.getRadioChannelTopAd();
                    for(RadioAd entry : radioAds) {
                        compatItems.add(new RadioChannelItemCompat(entry, RadioChannelItemCompat.ITEM_TYPE.NOTICE));
                    }
                }

                    final RadioChannelListAdsBundle adsBundle = bundle;

                    final BeatVFragment.BeatVCompatItemCallback<Void> channelListCallback = new BeatVFragment.BeatVCompatItemCallback<Void>() {
                        @Override
                        public void notifyEnd(Void model) {
                            // A null bundle gives no display ad and no middle ad.
                            List<RadioAd> listDisplayAd = adsBundle != null ? adsBundle.getRadioChannelListDisplayAd() : new ArrayList<RadioAd>();
                            List<RadioAd> middleAd = adsBundle != null ? adsBundle.getRadioChannelListMiddleAd() : null;

                            RadioChannelItemCompat channelItem = new RadioChannelItemCompat();
                            channelItem.type = RadioChannelItemCompat.ITEM_TYPE.CHANNEL;
                            channelItem.radioMyChannels = channels;
                            compatItems.add(channelItem);
                            // Only the first display ad is used: it is removed from its list and
                            // shown as AD_LIMIT when time-limited, else as AD_STANDARD. A single
                            // middle ad row, holding the whole middle list, is added only when
                            // there is no display ad.
                            if (listDisplayAd.size() > 0) {
                                RadioAd ad = listDisplayAd.get(0);

                                listDisplayAd.remove(0);

                                RadioChannelItemCompat.ITEM_TYPE type;
                                if(ad.isTimeLimitAd()) {
                                    type = RadioChannelItemCompat.ITEM_TYPE.AD_LIMIT;
                                } else {
                                    type = RadioChannelItemCompat.ITEM_TYPE.AD_STANDARD;
                                }

                                compatItems.add(new RadioChannelItemCompat(ad, type));
                            } else if(middleAd != null && middleAd.size() > 0) {
                                compatItems.add(new RadioChannelItemCompat(middleAd));
                            }

                            // Index 0 is skipped because its channels already fill the channel
                            // row.
                            for(int i=0;sections != null && i<sections.size();i++) {
                                if(i > 0) compatItems.add(new RadioChannelItemCompat(sections.get(i)));
                            }
                            radioChannelListRecyclerAdapter.notifyDataSetChanged();
                            // The loading flag is cleared only here, which every path of the chain
                            // reaches.
                            channelRecyclerView.isLoadingInProgress = false;
                        }
                    };

                    // Adds the setting row before the channel rows, so the setting row sits above
                    // the channel list.
                    final BeatVFragment.BeatVCompatItemCallback<Void> settingCallback = new BeatVFragment.BeatVCompatItemCallback<Void>() {
                        @Override
                        public void notifyEnd(Void model) {
                            compatItems.add(new RadioChannelItemCompat(RadioChannelItemCompat.ITEM_TYPE.SETTING));
                            channelListCallback.notifyEnd(null);
                        }
                    };

                    //상황별 추천 노출
                    if (isGlobalVersion) {
                        settingCallback.notifyEnd(null);
                        return;
                    }
                    // Same cache rule as the ads bundle: a fresh entry comes from memory and an
                    // expired one from disk. With no disk copy, the server call continues the
                    // chain; otherwise the cached item is shown now and then refreshed silently.
                    SituationRecoChannelItem situationRecoChannelItem = null;
                    if(CacheUtil.getInstance().isExpired("radio.situation")) {
                        situationRecoChannelItem = (SituationRecoChannelItem) CacheUtil.getInstance().getCacheFromDisk("radio.situation");
                        if(situationRecoChannelItem == null) {
                            getSituationChannelFromServer(false, settingCallback);
                            return;
                        }
                    } else{
                        situationRecoChannelItem = (SituationRecoChannelItem)CacheUtil.getInstance().getCachedObject("radio.situation");
                    }

                    compatItems.add(new RadioChannelItemCompat(situationRecoChannelItem));
                    settingCallback.notifyEnd(null);
                    getSituationChannelFromServer(true, null);
            }
        };

        // A fresh entry is read from memory; an expired one falls back to the disk copy. Only when
        // no disk copy exists does the list wait for the server; otherwise it builds from the
        // cached bundle at once and asks the server again with a null callback.
        RadioChannelListAdsBundle cachedObject;
        if (CacheUtil.getInstance().isExpired("radio.channel.list.ads")) {
            cachedObject =(RadioChannelListAdsBundle) CacheUtil.getInstance().getCacheFromDisk("radio.channel.list.ads");
            if(cachedObject == null) {
                getRadioChannelAdsBundleFromServer(false, adChannelCount, bundleCallback);
                return;
            }
        } else {
            cachedObject = (RadioChannelListAdsBundle)CacheUtil.getInstance().getCachedObject("radio.channel.list.ads");
        }

        bundleCallback.notifyEnd(cachedObject);
        getRadioChannelAdsBundleFromServer(true, adChannelCount, null);
    }

    /**
     * Requests the ads bundle with the session id, the total and today's played time, and the ad
     * slot count. In silent mode the answer is not used by this class.
     */
    private void getRadioChannelAdsBundleFromServer(final boolean isSilentUpdate, int adChannelCount, final BeatVFragment.BeatVCompatItemCallback<RadioChannelListAdsBundle> callback) {
        Context context = BeatApp.getInstance();
        BeatApp.getInstance().then(new RadioService(context).getChannelListAdsBundle(radioSessionId,
                BeatPlaybackService.getPlayedTime(),
                BeatPlaybackService.getTodayPlayedTime(),
                adChannelCount), new CompleteCallback() {
            @Override
            protected void onSuccess(Object result) {
                RadioChannelListAdsBundle cachedObject = (RadioChannelListAdsBundle) result;
                // The callback may be null only when isSilentUpdate is true. An error passes null,
                // and bundleCallback then builds the list without ads.
                if (!isSilentUpdate) callback.notifyEnd(cachedObject);
            }
            @Override
            protected void onError(Throwable e) {
                super.onError(e);
                if (!isSilentUpdate) callback.notifyEnd(null);
            }
        });
    }

    /**
     * Requests situation recommendations. In non-silent mode a non-null result is appended as a
     * row before situationCallback runs, and an error still runs it so the list finishes;
     * situationCallback must then be non-null. In silent mode the answer is not used here.
     */
    final void getSituationChannelFromServer(final boolean isSilentUpdate, final BeatVFragment.BeatVCompatItemCallback<Void> situationCallback) {
        Context context = BeatApp.getInstance();

        BeatApp.getInstance().then(new RadioService(context).getSituationRecommendationChannels(radioSessionId), new CompleteCallback(){
            @Override
            protected void onSuccess(Object result) {
                SituationRecoChannelItem situationRecoChannelItem = (SituationRecoChannelItem)result;
                if(!isSilentUpdate) {
                    if(situationRecoChannelItem != null) {
                        compatItems.add(new RadioChannelItemCompat(situationRecoChannelItem));
                    }
                    situationCallback.notifyEnd(null);
                }
            }

            @Override
            protected void onError(Throwable e) {
                super.onError(e);
                if(!isSilentUpdate) situationCallback.notifyEnd(null);
            }
        });
    }

    /**
     * The adapter is created in init, so the check passes for any constructed view.
     */
    public void setOnItemClickListener(RadioChannelListItemClickListener l) {
        if (radioChannelListRecyclerAdapter != null) {
            this.radioChannelListRecyclerAdapter.onItemClickListener = l;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Visible rows are refreshed through updateVisibleChildState only when the view becomes
        // visible, not when it is hidden.
        if (visibility == VISIBLE) {
            channelRecyclerView.updateVisibleChildState();
        }
    }
}
