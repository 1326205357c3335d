/*
 * Shows a horizontally scrolling carousel of video cards with ad cards mixed in. onCreateView
 * sizes the cards from the screen and then chains three asynchronous steps through one-shot
 * callbacks: load the video list, get a radio session id, and request ads. The last step rebuilds
 * beatVItemCompats, the list the adapter shares, and refreshes the carousel. It then either opens
 * the landing video given in the arguments or scrolls past a leading ad, and marks the videos as
 * read. onResume later scrolls the carousel back to the card of the landing video, once.
 */
package com.valrelor.beat.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.api.model.BeatVItemCompat;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.BeatVService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.home.beatv.BeatVVideoActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.ImprovedRecyclerView;
import com.valrelor.beat.widgets.viewholder.BeatVCardAdItemViewHolder;
import com.valrelor.beat.widgets.viewholder.BeatVCardAdExposureListener;
import com.valrelor.beat.widgets.viewholder.BeatVCardAdClickListener;
import com.valrelor.beat.widgets.viewholder.BeatVVideoItemViewHolder;
import com.valrelor.beat.widgets.viewholder.BeatVVideoItemClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public final class BeatVFragment extends BeatFragment {

    /**
     * The view fields and the adapter are set in onCreateView. The list is created in onCreate, so
     * it exists before the adapter takes it.
     */
    ImprovedRecyclerView beatVRecyclerView;
    BeatVRecyclerViewAdapter beatVRecyclerViewAdapter;
    List<BeatVItemCompat> beatVItemCompats;

    ProgressBar progressBar;
    /**
     * Adapter position of the landing video, including ad cards. It is -1 while no scroll is
     * pending.
     */
    int landingItemPosition = -1;

    /**
     * The card sizes, pivot and offset stay -1 until onCreateView computes them from the display.
     * The adapter reads them on every bind.
     */
    private int itemWidth = -1;
    private int itemHeight = -1;
    int itemPivot = -1;
    private int itemOffset = -1;

    /**
     * A one-shot continuation. The nested instances in onCreateView pass each asynchronous result
     * to the next step.
     */
    public interface BeatVCompatItemCallback<T> {
        void notifyEnd(T value);
    }

    /**
     * The id stored under "video_id" is read back by playLandingVideo after the list loads. A
     * missing key reads as -1.
     */
    public static BeatVFragment getBeatVLandingFragment(int landingVideoId) {
        BeatVFragment beatVFragment = new BeatVFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("video_id", landingVideoId);
        beatVFragment.setArguments(bundle);
        return beatVFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        beatVItemCompats = new ArrayList<>();

        // The analytics state machine is reset and moved to the BEATV state. The screen view is
        // sent for the transition peeked toward TERMINAL.
        gaState = new GAStateMachine();
        gaState.resetMachineState();
        gaState.transition(GAValue.STATE.BEATV);
        GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.TERMINAL));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beatv, container, false);
        beatVRecyclerView = (ImprovedRecyclerView) view.findViewById(R.id.fragment_beatv_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_beatv_progress_bar);

        Context context = view.getContext();
        Resources resources = context.getResources();
        int displayWidth = ScreenUtil.getDisplaySize().x;
        // The usable height is the display height minus the status bar and the item's top and
        // bottom margins.
        int displayHeight = (int) (ScreenUtil.getDisplaySize().y - ScreenUtil.getStatusBarHeight(context) - resources.getDimension(R.dimen.fragment_beatv_viewpager_item_top_margin) - resources.getDimension(R.dimen.fragment_beatv_viewpager_item_bottom_margin));
        int cardHeight = displayHeight;
        itemPivot = displayWidth / 2;
        // Cards keep a height to width ratio of 1.7 and are centred by the offset. For example, a
        // 1080-wide display with a card height of 1700 gives itemWidth 1000, itemOffset 40 and
        // itemPivot 540.
        itemWidth = (int) (cardHeight / 1.7);
        itemOffset = (displayWidth - itemWidth) / 2;
        itemHeight = cardHeight;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        beatVRecyclerView.setLayoutManager(layoutManager);
        beatVRecyclerViewAdapter = new BeatVRecyclerViewAdapter(beatVItemCompats, getActivity());
        beatVRecyclerView.setAdapter(beatVRecyclerViewAdapter);
        beatVRecyclerView.setVelocityScale(0.4f);

        final BeatVCompatItemCallback callback = new BeatVCompatItemCallback() {
            @Override
            public final void notifyEnd(final Object beatVsObj) {
                // The outermost step receives the video list, which is never null. Both branches
                // of the service callback pass an empty list when there is no data.
                final List<BeatV> beatVs = (List) beatVsObj;
                final BeatVCompatItemCallback sessionIdCallback = new BeatVCompatItemCallback() {
                    @Override
                    public final void notifyEnd(Object sessionIdObj) {
                        String sessionId = (String) sessionIdObj;
                        final BeatVCompatItemCallback adsCallback = new BeatVCompatItemCallback() {
                            public boolean isAdAdded = false;

                            @Override
                            public final void notifyEnd(Object adsObj) {
                                List<RadioAd> ads = (List) adsObj;
                                // The shared list is cleared before it is rebuilt, so a repeated
                                // load does not duplicate cards.
                                beatVItemCompats.clear();
                                // An ad card goes in front of every fourth video while ads remain
                                for (int i = 0; i < beatVs.size(); i++) {
                                    // Each ad is taken from the front of the list and removed, so
                                    // each ad is used at most once. With 9 videos and 3 ads, ads
                                    // go before videos 0, 4 and 8, which gives 12 cards.
                                    if (i % 4 == 0 && ads != null && ads.size() > 0) {
                                        RadioAd ad = ads.get(0);
                                        if (ad != null) {
                                            isAdAdded = true;
                                            ads.remove(0);
                                            beatVItemCompats.add(new BeatVItemCompat(ad));
                                        }
                                    }
                                    // The index i is the video's position in the video-only list.
                                    // The click listener later uses it, not the adapter position.
                                    beatVItemCompats.add(new BeatVItemCompat(i, beatVs.get(i)));
                                }

                                // The listener uses the screen's horizontal centre, so a scrolled
                                // card can settle at the middle.
                                beatVRecyclerView.addOnScrollListener(new ImprovedRecyclerView.CenterLockListener(itemPivot));
                                beatVRecyclerViewAdapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                                // If no landing video was opened and the list starts with an ad,
                                // the carousel moves to position 1, the first video, with a
                                // duration argument of 800.
                                if (!playLandingVideo() && isAdAdded) {
                                    beatVRecyclerView.setCurrentItem(1, true, 800);
                                }
                                markBeatVCountsRead();
                            }
                        };
                        // The video count is passed in, so the number of ads requested grows with
                        // the list.
                        checkAdPolicy(sessionId, beatVs.size(), adsCallback);
                    }
                };
                loadRadioSessionId(sessionIdCallback);
            }
        };
        BeatVService beatVService = new BeatVService(getActivity());
        // A missing, empty or failed result still calls the chain with an empty list. The progress
        // bar is therefore hidden and the later steps still run.
        then(beatVService.getBeatVs(true), new CompleteCallback() {
            @Override
            protected void onSuccess(Object value) {
                List<BeatV> data = (List<BeatV>) value;
                if (data == null || data.size() <= 0) {
                    callback.notifyEnd(new ArrayList<BeatV>());
                } else {
                    callback.notifyEnd(data);
                }
            }

            @Override
            protected void onError(Throwable error) {
                super.onError(error);
                callback.notifyEnd(new ArrayList<BeatV>());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A position of 0 is skipped because the carousel already starts there. The value is reset
        // afterwards, so the scroll happens only on the first resume after a landing video was
        // opened.
        if (beatVRecyclerView != null && beatVRecyclerViewAdapter != null && landingItemPosition > 0) {
            beatVRecyclerView.setCurrentItemWithOffset(landingItemPosition, itemOffset);
            landingItemPosition = -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void markBeatVCountsRead() {
        BeatVService beatVService = new BeatVService(getActivity());
        // The unread-count event is posted only after the server call succeeds. Listeners then see
        // a count of 0.
        then(beatVService.setReadBeatVCounts(), new CompleteCallback() {
            @Override
            protected final void onSuccess(Object value) {
                EventBus.getDefault().post(new Events.BeatVUnreadCountUpdateEvent(0));
            }
        });
    }

    // Requests enough ads for one card per four videos, at least three
    private void checkAdPolicy(String sessionId, int adPosition, final BeatVCompatItemCallback callback) {
        // A null or empty session id falls back to the one stored in preferences.
        String sId = TextUtils.isEmpty(sessionId) ? BeatPreference.getRadioSessionId() : sessionId;
        // The count is 3 for up to 7 videos, and otherwise the video count divided by 4 plus 2.
        // For example, 8 videos request 4 ads and 20 videos request 7.
        int aPos = 3;
        if (adPosition > 7) {
            aPos = (adPosition / 4) + 2;
        }

        RadioService radioService = new RadioService(BeatApp.getInstance());
        then(radioService.checkAdNewPolicy(sId, aPos, BeatPlaybackService.getPlayedTime(), BeatPlaybackService.getTodayPlayedTime(), BeatPreference.getRadioSkipCount(), BeatPreference.isAdDebugMode(BeatApp.getInstance(), "beatv_card_display"), false, "beatv_card_display"), new CompleteCallback() {
            @Override
            protected final void onSuccess(Object value) {
                RadioAd chainAd = (RadioAd) value;
                // The response arrives as a chain of ads and is turned into a list for the merge
                // loop.
                List<RadioAd> ads = RadioAd.unChainAd(chainAd);
                callback.notifyEnd(ads);
            }

            @Override
            protected final void onError(Throwable error) {
                super.onError(error);
                // On failure the chain continues with no ads, so the video cards still appear.
                callback.notifyEnd(new ArrayList<RadioAd>());
            }
        });
    }

    private void loadRadioSessionId(final BeatVCompatItemCallback callback) {
        // A cached session id skips the network call. When the fetch fails, null is passed on, and
        // checkAdPolicy then falls back to the preference.
        String radioSessionId = (String) CacheUtil.getInstance().getCachedObject("radio.session.id");
        if (TextUtils.isEmpty(radioSessionId)) {
            RadioService radioService = new RadioService(getActivity());
            then(radioService.getRadioSessionId(), new CompleteCallback() {
                @Override
                protected final void onSuccess(Object sessionIdObj) {
                    String sessionId = (String) sessionIdObj;
                    callback.notifyEnd(sessionId);
                }

                @Override
                protected final void onError(Throwable error) {
                    super.onError(error);
                    callback.notifyEnd(null);
                }
            });
        } else {
            callback.notifyEnd(radioSessionId);
        }
    }

    private boolean playLandingVideo() {
        Bundle arg = getArguments();
        if (arg != null && beatVItemCompats != null) {
            int landingVideoId = arg.getInt("video_id", -1);
            // beatVsPosition counts only video cards, while position counts every card. For
            // example, with the cards ad, v0, v1 and a landing id equal to v1's id, the activity
            // gets 1 and landingItemPosition becomes 2.
            int beatVsPosition = 0;
            for (int position = 0; position < beatVItemCompats.size(); position++) {
                BeatVItemCompat item = beatVItemCompats.get(position);
                final BeatVItemCompat.TYPE type = item.type;
                if (BeatVItemCompat.TYPE.BEATV_VIDEO.equals(type)) {
                    if (landingVideoId == item.beatV.getId()) {
                        Intent intent = BeatVVideoActivity.getInfinitePlayIntent(getActivity(), beatVsPosition);
                        startActivityForResult(intent, 0);

                        landingItemPosition = position;
                        // The arguments are cleared, so a later reload of the list does not open
                        // the landing video again.
                        arg.clear();
                        return true;
                    }
                    beatVsPosition++;
                }
            }
        }
        return false;
    }

    /**
     * The adapter holds the same list object as the fragment. Changes made in the load callback
     * become visible after notifyDataSetChanged.
     */
    final class BeatVRecyclerViewAdapter extends RecyclerView.Adapter {

        private Activity activity;
        private List<BeatVItemCompat> items;

        public BeatVRecyclerViewAdapter(List<BeatVItemCompat> items, Activity activity) {
            this.items = items;
            this.activity = activity;
        }

        @Override
        public final int getItemViewType(int position) {
            BeatVItemCompat item = items.get(position);
            switch (item.type) {
                case BEATV_VIDEO:
                    return 2;
                case CARD_AD:
                    return 1;
            }
            return -1;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return new BeatVCardAdItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_beatv_item_card_ad, parent, false));
                case 2:
                    return new BeatVVideoItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_beatv_item_video, parent, false));
            }
            return null;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BeatVItemCompat beatVItemCompat = items.get(position);

            View view = holder.itemView;
            // The computed card size is applied on every bind, so every card gets the dimensions
            // from onCreateView.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (lp != null) {
                lp.width = itemWidth;
                lp.height = itemHeight;
                view.setLayoutParams(lp);
            }

            if (holder instanceof BeatVCardAdItemViewHolder) {
                BeatVCardAdItemViewHolder beatVCardAdItemViewHolder = (BeatVCardAdItemViewHolder) holder;
                RadioAd ad = beatVItemCompat.ad;
                // Holders are recycled. Cancelling the pending load stops an earlier item's image
                // from arriving in this view.
                ImageLoader.getInstance().cancelDisplayTask(beatVCardAdItemViewHolder.roundedImageView);
                // The exposure listener is passed to the image load, and the click listener is set
                // on the image rather than on the whole card.
                ImageLoader.getInstance().displayImage(ad.getImageUrl(), beatVCardAdItemViewHolder.roundedImageView, BeatApp.getAppDefaultCoverImageOptions().build(), new BeatVCardAdExposureListener(beatVCardAdItemViewHolder, ad));
                beatVCardAdItemViewHolder.roundedImageView.setOnClickListener(new BeatVCardAdClickListener(beatVCardAdItemViewHolder, ad));
            } else if (holder instanceof BeatVVideoItemViewHolder) {
                BeatVVideoItemViewHolder beatVVideoItemViewHolder = (BeatVVideoItemViewHolder) holder;
                ImageLoader.getInstance().cancelDisplayTask(beatVVideoItemViewHolder.roundedImageView);
                BeatV beatV = beatVItemCompat.beatV;
                // A video card without data is hidden instead of being given a thumbnail or a
                // click listener.
                if (beatV == null) {
                    beatVVideoItemViewHolder.itemView.setVisibility(View.GONE);
                } else {
                    ImageLoader.getInstance().displayImage(beatV.getThumbnailUrl(), beatVVideoItemViewHolder.roundedImageView, BeatApp.getAppDefaultCoverImageOptions().build());
                    beatVVideoItemViewHolder.itemView.setOnClickListener(new BeatVVideoItemClickListener(beatVVideoItemViewHolder, activity, beatVItemCompat.beatVIndex));
                }
            }
        }

        @Override
        public final int getItemCount() {
            // The count follows the shared list directly, so it matches the list after each
            // rebuild.
            return items.size();
        }
    }
}
