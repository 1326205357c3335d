/*
 * Shows the store home as a horizontal, card-snapping carousel of section cards with up to three
 * ad cards mixed in. onCreateView sizes the cards from the screen, then shows a StoreHome cached
 * as JSON in SharedPreferences ("store_cache", key "home") and refreshes that cache from
 * StoreService, or fetches and shows it when nothing is cached. initView then gets a radio session
 * id from CacheUtil or RadioService, asks RadioService.checkAdNewPolicy for ads, and rebuilds
 * storeItemCompatList with ads placed between sections. StoreSectionRecyclerAdapter reads that
 * shared list and turns each entry into an ad, list, grid or trending-keyword card. The fragment
 * registers with EventBus in onCreate and unregisters in onDestroy, so a first-sound event can
 * complete a pending radio play request.
 */
package com.valrelor.beat.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.StoreHome;
import com.valrelor.beat.api.model.StoreItemCompat;
import com.valrelor.beat.api.model.StoreSection;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.StoreService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.search.SearchActivity;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.ImprovedRecyclerView;
import com.valrelor.beat.widgets.StoreGridItemRecyclerAdapter;
import com.valrelor.beat.widgets.StoreListItemRecyclerAdapter;
import com.valrelor.beat.widgets.TrendingKeywordItemRecyclerAdapter;
import com.valrelor.beat.widgets.viewholder.StoreAlbumViewHolder;
import com.valrelor.beat.widgets.viewholder.SectionSpanSizeLookup;
import com.valrelor.beat.widgets.viewholder.StoreCardAdItemViewHolder;
import com.valrelor.beat.widgets.viewholder.AdExposureListener;
import com.valrelor.beat.widgets.viewholder.AdClickListener;
import com.valrelor.beat.widgets.viewholder.StoreListItemViewHolder;
import com.valrelor.beat.widgets.viewholder.AdIdLookupCallback;
import com.valrelor.beat.widgets.viewholder.TrendingKeywordViewHolder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StoreFragment extends BeatFragment {

    // constants
    private static final String TAG = "StoreFragment";

    // GUI
    private View contentLayout;
    private View btnSearch;
    /**
     * Horizontal carousel of store cards; it is created in onCreateView, and initView gives it a
     * new adapter on each call.
     */
    ImprovedRecyclerView storeSectionRecyclerView;
    /**
     * Rebuilt by every initView call, always over the same storeItemCompatList instance.
     */
    StoreSectionRecyclerAdapter storeSectionRecyclerAdapter;
    private BeatActivity activity;
    private StoreService storeService;
    private ProgressBar progressBar;

    // values
    StoreHome storeHome;
    /**
     * Horizontal centre of the display in pixels, used as the snap point. It stays -1 until
     * onCreateView runs.
     */
    int itemPivot = -1;
    /**
     * Play-request callback handed to the list and grid item adapters. onEventMainThread completes
     * it when the first radio sound arrives while a request is pending.
     */
    private RadioHelper.RadioPlayRequestCallback callback;

    /**
     * Card size in pixels applied to every bound card; both stay -1 until onCreateView computes
     * them.
     */
    private int itemWidth = -1;
    private int itemHeight = -1;
    /**
     * Backing list of the section adapter. initView's ad callback clears and refills this same
     * instance, and notifyDataSetChanged makes the carousel show the new contents.
     */
    List<StoreItemCompat> storeItemCompatList = new ArrayList<>();
    /**
     * Kept so a later initView pass can remove the previous snap listener before adding a new one.
     */
    private RecyclerView.OnScrollListener centerLockListener;

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    public StoreFragment() { }

    @Override
    public void onCreate(Bundle savedInstnace) {
        super.onCreate(savedInstnace);
        // The activity is cast to BeatActivity here, so this fragment can only be hosted by a
        // BeatActivity.
        activity = (BeatActivity) getActivity();
        storeService = new StoreService(activity);
        gaState = new GAStateMachine();
        callback = RadioHelper.getRadioPlayRequestCallback(true);
        // Paired with unregister in onDestroy, so events reach onEventMainThread for the
        // fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentLayout = inflater.inflate(R.layout.fragment_store, container, false);

        btnSearch = contentLayout.findViewById(R.id.btn_search);
        storeSectionRecyclerView = (ImprovedRecyclerView) contentLayout.findViewById(R.id.store_section_recycler_view);
        progressBar = (ProgressBar) contentLayout.findViewById(R.id.progress_bar);

        // Cards scroll sideways, one section per card.
        LinearLayoutManager layoutManager = new LinearLayoutManager(BeatApp.getInstance());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        storeSectionRecyclerView.setLayoutManager(layoutManager);

        Context context = container.getContext();
        Resources resources = context.getResources();
        final int displayWidth = ScreenUtil.getDisplaySize().x;
        final float btnSearchHeight = resources.getDimension(R.dimen.store_section_btn_search_height);
        final float btnSearchMargin = resources.getDimension(R.dimen.store_section_btn_search_margin);
        final float mainTabToolbarHeight = resources.getDimension(R.dimen.main_tab_toolbar_height);
        // Card height is the screen height minus the status bar, tab toolbar, search button with
        // margins above and below it, and the pager's bottom margin. For example 1920 - 75 - 168 -
        // 144 - 2*24 - 60 gives 1425 px; the width then follows as 1425 / 1.6 = 890 px after
        // truncation.
        final int displayHeight = (int) (ScreenUtil.getDisplaySize().y
                                    - ScreenUtil.getStatusBarHeight(context)
                                    - mainTabToolbarHeight
                                    - btnSearchHeight
                                    - (btnSearchMargin * 2.0f)
                                    - resources.getDimension(R.dimen.store_pager_margin_bottom));
        itemPivot = displayWidth / 2;
        itemWidth = (int) (displayHeight / 1.6);
        itemHeight = displayHeight;
        // The storeHome field outlives the view, so when the view is recreated the cards can be
        // rebuilt at once from the data already held.
        if (storeHome != null) {
            initView();
        }

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment is detached, when there is no activity
                // to start the search from.
                if (getActivity() == null) {
                    return;
                }
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });

        // This local copy shadows the field; the field is set only on a cache hit.
        StoreHome storeHome = readCache();
        if (storeHome == null) {
            // No usable cache: the server result is both stored and shown, and the progress bar
            // stays up until it arrives.
            initDataFromServer(true);
        } else {
            this.storeHome = storeHome;
            // Posting to the main looper runs initView on a later pass, after onCreateView has
            // returned the layout.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    initView();
                }
            });
            initDataFromServer(false);  // only refreshes the cache
        }

        return contentLayout;
    }

    /**
     * With initView false, the server result is only written to the cache; the cards on screen
     * keep the cached data, and the new data appears the next time the view is created and reads
     * the cache.
     */
    private void initDataFromServer(final boolean initView) {
        then(storeService.getStoreHome(), new CompleteCallback<StoreHome>() {
            @Override
            protected void onSuccess(StoreHome result) {
                if (result == null) {
                    Log.e(TAG, "result is null");
                } else {
                    String storeHomeString = null;
                    try {
                        // The result is serialized with the same mapper that readCache uses to
                        // parse it, so a stored entry can be read back as a StoreHome.
                        storeHomeString = MapperFactory.getMapper().writeValueAsString(result);
                    } catch (JsonProcessingException e) {
                        Log.w(TAG, "Erro on reading cache", e);
                    }
                    if (storeHomeString != null) {
                        // apply() writes the preference in the background and does not block the
                        // main thread.
                        BeatApp.getInstance().getSharedPreferences("store_cache",
                                Context.MODE_PRIVATE)
                                .edit().putString("home", storeHomeString).apply();
                    }

                    // isVisible() stops a late reply from rebuilding cards after the fragment has
                    // left the screen.
                    if (initView && isVisible()) {
                        storeHome = result;
                        initView();
                    }
                }
            }

            @Override
            protected void onError(Throwable e) {
                e.printStackTrace();
                // On failure initView still runs so the progress bar is hidden; with no storeHome
                // it returns right after that.
                if (initView && isVisible()) {
                    initView();
                }
            }
        });
    }

    /**
     * Returns null when no entry is stored or the stored JSON fails to parse, and onCreateView
     * then takes the fetch-and-show path.
     */
    private StoreHome readCache() {
        StoreHome storeHome = null;
        String json = BeatApp.getInstance().getSharedPreferences("store_cache", Context.MODE_PRIVATE)
                .getString("home", null);
        if (json == null) {
            Log.i(TAG, "캐시된 스토어가 없습니다.");
        } else {
            try {
                storeHome = MapperFactory.getMapper().readValue(json, new TypeReference<StoreHome>() {});
            } catch (IOException e) {
                Log.w(TAG, "Error on reading cache", e);
            }
        }
        return storeHome;
    }

    /**
     * Builds the adapter over the current list, then starts a chain of calls: session id, then
     * ads, then refilling the list. The cards only appear once that chain has finished.
     */
    void initView() {
        progressBar.setVisibility(View.GONE);

        if (storeHome == null) {
            return;
        }

        storeSectionRecyclerAdapter = new StoreSectionRecyclerAdapter(storeItemCompatList, activity);
        storeSectionRecyclerView.setAdapter(storeSectionRecyclerAdapter);
        // Lowers fling speed so a throw moves about one card at a time before the snap listener
        // centres it.
        storeSectionRecyclerView.setVelocityScale(0.6f);

        // Receives the radio session id (or null when fetching it failed) and starts the ad
        // request with it.
        final BeatVFragment.BeatVCompatItemCallback callback = new BeatVFragment.BeatVCompatItemCallback() {
            @Override
            public void notifyEnd(Object data) {
                String radioSessionId = (String) data;
                final BeatVFragment.BeatVCompatItemCallback adCallback = new BeatVFragment.BeatVCompatItemCallback() {
                    // Set once any ad is inserted; it decides whether the carousel scrolls to the
                    // second card at the end.
                    boolean isAdAdded = false;
                    @Override
                    public void notifyEnd(Object data) {
                        List<RadioAd> ads = (List<RadioAd>) data;
                        // The list is rebuilt from scratch, so running this again does not
                        // duplicate sections or ads.
                        storeItemCompatList.clear();
                        for(int i=0; i<storeHome.getSections().size(); i++) {
                            // Ads are taken before section 0, before section 2 and after the last
                            // section. With sections S0..S3 and ads A, B, C the list becomes A,
                            // S0, S1, B, S2, S3, C; with a single ad A it becomes A, S0, S1, S2,
                            // S3.
                            if (i == 0 || i == 2) {
                                addCompatFromAds(ads);
                            }

                            StoreSection storeSection = storeHome.getSections().get(i);
                            String viewType = storeSection.getViewType();
                            // A section without a view type is treated as an empty string, so it
                            // falls into the default grid case instead of failing in the switch.
                            if (viewType == null) {
                                viewType = "";
                            }
                            int type;
                            switch (viewType) {
                                case "top_search":
                                    type = StoreItemCompat.TYPE.TRENDING_KEYWORD_SECTION;
                                    break;
                                case "chart":
                                case "artist":
                                    type = StoreItemCompat.TYPE.LIST_SECTION;
                                    break;
                                default:
                                    type = StoreItemCompat.TYPE.GRID_SECTION;
                                    break;
                            }
                            storeItemCompatList.add(new StoreItemCompat(type, storeSection));

                        }
                        addCompatFromAds(ads);

                        // The listener snaps the card nearest the screen centre, at itemPivot,
                        // into place. The listener from an earlier pass is replaced.
                        if (centerLockListener != null) {
                            storeSectionRecyclerView.removeOnScrollListener(centerLockListener);
                        }
                        centerLockListener = new ImprovedRecyclerView.CenterLockListener(itemPivot);
                        storeSectionRecyclerView.addOnScrollListener(centerLockListener);
                        // The adapter holds this same list, so one full refresh shows the rebuilt
                        // order.
                        storeSectionRecyclerAdapter.notifyDataSetChanged();

                        if (isAdAdded) {
                            // When an ad was inserted, the carousel scrolls over 800 ms to
                            // position 1, the first card after the leading ad.
                            storeSectionRecyclerView.setCurrentItem(1, true, 800);
                        }
                    }

                    // Consumes the head of the ads list, so each call inserts the next ad, and an
                    // empty or exhausted list adds nothing.
                    private void addCompatFromAds(List<RadioAd> ads) {
                        if (ads == null || ads.size() <= 0) return;
                        RadioAd ad = ads.get(0);
                        if (ad != null) {
                            isAdAdded = true;
                            ads.remove(0); // 두번 넣지 않게 제거
                            storeItemCompatList.add(new StoreItemCompat(ad));
                        }
                    }
                };

                // Falls back to the session id saved in BeatPreference when none was passed in,
                // for example after the session request failed.
                String sessionKey = TextUtils.isEmpty(radioSessionId) ? BeatPreference.getRadioSessionId() : radioSessionId;
                then(new RadioService(BeatApp.getInstance()).checkAdNewPolicy(sessionKey, 3, BeatPlaybackService.getPlayedTime(),
                                BeatPlaybackService.getTodayPlayedTime(), BeatPreference.getRadioSkipCount(),
                                BeatPreference.isAdDebugMode(BeatApp.getInstance(), "search_card_display"),
                                false, "search_card_display"), new CompleteCallback<RadioAd>() {
                    @Override
                    protected void onSuccess(RadioAd ad) {
                        // The single reply is unpacked into a list, which the callback consumes
                        // from the front.
                        List<RadioAd> unChainedAds = RadioAd.unChainAd(ad);
                        adCallback.notifyEnd(unChainedAds);
                    }

                    @Override
                    protected void onError(Throwable e) {
                        super.onError(e);
                        // An empty list on failure still rebuilds the cards, so the sections are
                        // shown with no ads.
                        adCallback.notifyEnd(new ArrayList<RadioAd>());
                    }
                });
            }
        };

        // A session id already held in CacheUtil avoids a network round trip before the ad
        // request.
        String _radioSessionId = (String) CacheUtil.getInstance().getCachedObject("radio.session.id");
        if (TextUtils.isEmpty(_radioSessionId)) {
            then(new RadioService(getActivity()).getRadioSessionId(), new CompleteCallback<String>() {
                @Override
                protected void onSuccess(String returnedRadioSessionKey) {
                    callback.notifyEnd(returnedRadioSessionKey);
                }
                @Override
                protected void onError(Throwable e) {
                    super.onError(e);
                    // Passing null makes the ad request use the saved preference session id.
                    callback.notifyEnd(null);
                }
            });
        } else {
            callback.notifyEnd(_radioSessionId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start resets the analytics state and enters BROWSE before the screen view is sent,
        // so returning to the screen reports a fresh view.
        gaState.resetMachineState();
        gaState.transition(GAValue.STATE.BROWSE);
        // The screen view is built from a peeked transition to TERMINAL.
        GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.TERMINAL));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Completes the pending play request when the first radio sound arrives; nothing happens when
     * no request is in progress.
     */
    public void onEventMainThread(Events.RadioFirstSound radioFirstSound) {
        if (callback != null && callback.isOnRequest()) {
            callback.onComplete();
        }
    }

    /**
     * Inner class, so it reads the fragment's itemWidth, itemHeight and radio callback directly.
     */
    final class StoreSectionRecyclerAdapter extends RecyclerView.Adapter {

        private BeatActivity activity;
        private List<StoreItemCompat> items;

        /**
         * Keeps the list reference rather than a copy, which lets the fragment refill it and then
         * call notifyDataSetChanged.
         */
        public StoreSectionRecyclerAdapter(List<StoreItemCompat> items, BeatActivity activity) {
            this.items = items;
            this.activity = activity;
        }

        @Override
        public int getItemViewType(int position) {
            // Entries that are null or have type 0 get -1, which matches none of the view types
            // created below.
            int viewType = -1;
            StoreItemCompat itemCompat = items.get(position);
            // Ad cards map to 1, list sections to 2, grid sections to 3 and trending keywords to
            // 4, matching the cases in onCreateViewHolder.
            if (itemCompat == null || itemCompat.type == 0) return viewType;
            switch (itemCompat.type) {
                case StoreItemCompat.TYPE.CARD_AD:
                    viewType = 1;
                    break;
                case StoreItemCompat.TYPE.LIST_SECTION:
                    viewType = 2;
                    break;
                case StoreItemCompat.TYPE.GRID_SECTION:
                    viewType = 3;
                    break;
                case StoreItemCompat.TYPE.TRENDING_KEYWORD_SECTION:
                    viewType = 4;
                    break;
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1:
                    holder = new StoreCardAdItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.view_beatv_item_card_ad, parent, false));
                    break;
                case 2:
                    // List, grid and trending cards share one section layout; only the holder
                    // class differs.
                    holder = new StoreListItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.widget_beat_store_section, parent, false));
                    break;
                case 3:
                    holder = new StoreAlbumViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.widget_beat_store_section, parent, false));
                    break;
                case 4:
                    holder = new TrendingKeywordViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.widget_beat_store_section, parent, false));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StoreItemCompat item = items.get(position);

            View itemView = holder.itemView;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams != null) {
                // Every bind sets the computed card size, so recycled views keep the same
                // dimensions.
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
                itemView.setLayoutParams(layoutParams);
            }
            if (holder instanceof StoreListItemViewHolder) {
                StoreListItemViewHolder listHolder = (StoreListItemViewHolder) holder;
                StoreSection storeSection = item.storeSection;
                listHolder.adapter = new StoreListItemRecyclerAdapter(storeSection, activity, callback);
                listHolder.sectionItemRecyclerView.setAdapter(listHolder.adapter);
                // The session-id lookup for the list card's ad id runs only when BeatPreference
                // does not report the global version.
                if (!BeatPreference.isGlobalVersion()) {
                    BeatApp.getInstance().then(new RadioService(activity).getRadioSessionId(),
                            new AdIdLookupCallback(listHolder, activity));
                }
                // The title is built from the main and sub parts through an HTML string resource.
                // When that renders blank after trimming, the plain section title is shown
                // instead.
                CharSequence htmlTitle = Html.fromHtml(activity.getString(R.string.store_section_card_title,
                        storeSection.getTitleMain(), storeSection.getTitleSub()));
                CharSequence title = TextUtils.isEmpty(htmlTitle.toString().trim()) ? storeSection.getTitle() : htmlTitle;
                listHolder.sectionTitleTextView.setText(title);
                listHolder.sectionItemRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            } else if (holder instanceof StoreAlbumViewHolder) {
                StoreAlbumViewHolder albumHolder = (StoreAlbumViewHolder) holder;
                StoreSection storeSection = item.storeSection;
                albumHolder.sectionItemRecyclerView.setAdapter(new StoreGridItemRecyclerAdapter(storeSection, activity, callback));
                CharSequence htmlTitle = Html.fromHtml(activity.getString(R.string.store_section_card_title,
                        storeSection.getTitleMain(), storeSection.getTitleSub()));
                CharSequence title = TextUtils.isEmpty(htmlTitle.toString().trim()) ? storeSection.getTitle() : htmlTitle;
                albumHolder.sectionTitleTextView.setText(title);
                // Sections with null entities count as 0 items for the span lookup.
                int entityCount = storeSection.getEntities() == null ? 0 : storeSection.getEntities().size();
                // Two columns; SectionSpanSizeLookup sets each position's span from the holder and
                // the entity count.
                GridLayoutManager manager = new GridLayoutManager(activity, 2);
                albumHolder.sectionItemRecyclerView.setLayoutManager(manager);
                manager.setSpanSizeLookup(new SectionSpanSizeLookup(albumHolder, entityCount));
            } else if (holder instanceof StoreCardAdItemViewHolder) {
                StoreCardAdItemViewHolder adHolder = (StoreCardAdItemViewHolder) holder;
                RadioAd ad = item.ad;
                // The image view is recycled, so an earlier load is cancelled before the new one
                // starts and cannot overwrite this ad's image.
                ImageLoader.getInstance().cancelDisplayTask(adHolder.roundedImageView);
                ImageLoader.getInstance().displayImage(ad.getImageUrl(), adHolder.roundedImageView,
                        BeatApp.getAppDefaultCoverImageOptions().build(), new AdExposureListener(adHolder, ad));
                adHolder.roundedImageView.setOnClickListener(new AdClickListener(adHolder, ad));
            } else if (holder instanceof TrendingKeywordViewHolder) {
                TrendingKeywordViewHolder keywordHolder = (TrendingKeywordViewHolder) holder;
                StoreSection storeSection = item.storeSection;
                // Sections with any other entity type are left without an adapter, title or layout
                // manager on this card.
                if ("trending_keyword".equals(storeSection.getEntityType())) {
                    keywordHolder.sectionItemRecyclerView.setAdapter(new TrendingKeywordItemRecyclerAdapter((List) storeSection.getEntities()));
                    Context context = keywordHolder.itemView.getContext();
                    CharSequence htmlTitle = Html.fromHtml(context.getString(R.string.store_section_card_title,
                            storeSection.getTitleMain(), storeSection.getTitleSub()));
                    CharSequence title = TextUtils.isEmpty(htmlTitle.toString().trim()) ? storeSection.getTitle() : htmlTitle;
                    keywordHolder.sectionTitleTextView.setText(title);
                    keywordHolder.sectionItemRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count reflects the shared list at call time, so it changes only after the
            // fragment refills the list and notifies the adapter.
            return items.size();
        }
    }
}
