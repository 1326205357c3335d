/*
 * Header view at the top of the friends feed, built from the feed_list_header layout, holding an
 * ad banner, an invite banner, a recommended-friends block and a friends-listening track list.
 * Companion classes in this package reach into its package-private fields: result handlers fill
 * featuredList and the banners, and click listeners call updateTrackList with a start and a count.
 * updateTrackList keeps playTracks, the PlayTrackListLayout and the counter last in step across
 * first-page, refresh and append loads. While attached to a window, it listens on the default
 * EventBus for listening-count changes and reloads the range already loaded.
 */
package com.valrelor.beat.friend;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.friend.playtrack.PlayTrackItemView;
import com.valrelor.beat.friend.playtrack.PlayTrackListLayout;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.PlayTrackResolver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.SeeMoreButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendsActivityHeaderView extends LinearLayout
{
    FeedBannerAd externalAdBanner;
    InviteFriendsBanner inviteFriendsBanner;
    RelativeLayout btnFindFriends;
    LinearLayout recommendedFriendsList;
    private View recommendedFriendsContainer;
    private LinearLayout friendsListeningWrapper;
    PlayTrackListLayout playTrackListLayout;
    private View friendListeningDivider;
    TextView txtFriendsListeningCount;
    SeeMoreButton btnSeeMore;
    TextView txtShowAllFriends;

    Context context;

    RadioService radioService;

    GAStateMachine gaState;

    /**
     * Page size used when the see-more button asks for more tracks.
     */
    int limit = 10;
    /**
     * Cap on how many tracks a non-refresh load starting at 0 keeps; the count passed to the
     * request does not raise it.
     */
    int init;
    /**
     * Number of tracks loaded so far; it is the start offset for see-more and the count reloaded
     * on a refresh.
     */
    int last = 0;

    /**
     * Tracks currently shown, in the same order as the list layout's items.
     */
    List<PlayTrackContent> playTracks = new ArrayList<PlayTrackContent>();

    // recommend friends
    List<UserContent> featuredList = new ArrayList<UserContent>();
    /**
     * Signed-in user; it must be set before track or featured-user results arrive, because both
     * read it without a null check.
     */
    UserContent currentUser;

    public FriendsActivityHeaderView(Context context) {
        super(context);
        init();
    }

    public FriendsActivityHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FriendsActivityHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here. The layout is inflated into this view before any findViewById
     * call, so the lookups below resolve inside the header.
     */
    private void init() {
        setOrientation(VERTICAL);

        int defaultVMargin = ScreenUtil.toPx(5.0f);
        int defaultMargin = getResources().getDimensionPixelSize(R.dimen.friends_feed_margin_size);

        // Uses side margins from the dimension resource, 5 dp on top and none at the bottom.
        setPadding(defaultMargin, defaultVMargin, defaultMargin, 0);

        context = getContext();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.feed_list_header, this, true);

        radioService = new RadioService(context);

        externalAdBanner = (FeedBannerAd) findViewById(R.id.friends_ad_banner);
        inviteFriendsBanner = (InviteFriendsBanner) findViewById(R.id.invite_friends_banner);

        // recommend friends
        btnFindFriends = (RelativeLayout) findViewById(R.id.btn_find_friends);
        recommendedFriendsContainer = findViewById(R.id.recommended_friends_container);
        recommendedFriendsList = (LinearLayout) findViewById(R.id.recommended_friends_list);
        txtShowAllFriends = (TextView) findViewById(R.id.txt_show_all_friends);

        // friends listening
        friendsListeningWrapper = (LinearLayout) findViewById(R.id.friends_listening_wrapper);
        playTrackListLayout = (PlayTrackListLayout) findViewById(R.id.play_track_list);
        friendListeningDivider = findViewById(R.id.divider_btn_more_friends_listening);
        btnSeeMore = (SeeMoreButton) findViewById(R.id.btn_see_more_item);
        txtFriendsListeningCount = (TextView) findViewById(R.id.friends_listening_count);

        // Starts the analytics state at FRIENDS; RecommendGaClickListener peeks from this state
        // when it reports a screen view.
        gaState = new GAStateMachine();
        gaState.transition(GAValue.STATE.FRIENDS);
    }

    /**
     * Shows exactly one of the recommended-friends container and the find-friends button: the
     * button when featuredList is null or empty, the container otherwise.
     */
    final void setFindFriendsVisibility()
    {
        if (featuredList == null || featuredList.size() == 0 ) {
            recommendedFriendsContainer.setVisibility(GONE);
            btnFindFriends.setVisibility(VISIBLE);
        } else {
            recommendedFriendsContainer.setVisibility(VISIBLE);
            btnFindFriends.setVisibility(GONE);
        }
    }

    /**
     * A null ad hides the external banner; a non-null ad is handed to it without changing its
     * visibility.
     */
    final void setExternalAd(RadioAd ad) {

        if ( ad == null ) {
            externalAdBanner.setVisibility(GONE);
        } else {
            externalAdBanner.setAd(ad);
        }
    }

    /**
     * Loads limit friends-listening tracks from start, in one of three cases. A non-refresh load
     * with start 0 replaces the list with at most init items and resets last. A refresh replaces
     * the list with every item returned and leaves last alone. Any other call appends. The limit
     * parameter hides the field of the same name.
     */
    void updateTrackList(final int start, final int limit, final boolean refresh) {
        PlayTrackResolver.forContext(context).getFriendsListeningWithUsersAndTracks(start, limit,
                new BaseResolver.PlayTrackListWithUsersAndTracksResultHandler() {

            @Override
            public final void onSuccess(List<PlayTrackContent> value, Map<String, UserContent> uMap, Map<String, TrackContent> tMap) {

                // Returns early when the header has no context, and leaves the loading indicator
                // as it is.
                if ( context == null ) return;

                btnSeeMore.setLoading(false);
                // This is captured before the list changes, so the wrapper is hidden only when the
                // list was empty both before and after this load.
                boolean empty = playTracks.isEmpty();
                int addedSize;
                if (!refresh && start == 0) {
                    // For example, 8 returned with init = 3 keeps 3; last is reset to 0 here and
                    // raised to 3 below.
                    addedSize = Math.min(value.size(), init);
                    playTracks.clear();
                    playTracks.addAll(value.subList(0, addedSize));

                    playTrackListLayout.setPlayTracks(playTracks, uMap, tMap , true);
                    last = 0;
                } else {

                    addedSize = value.size();
                    // A refresh replaces every item; called from the event handler as (0, last),
                    // it reloads the range already shown.
                    if (refresh) {
                        playTracks.clear();

                        playTracks.addAll(value);
                        playTrackListLayout.setPlayTracks(playTracks, uMap, tMap , false);

                    } else {
                        playTracks.addAll(value);

                        // append the new items to the list layout
                        PlayTrackListLayout layout = playTrackListLayout;
                        // Appends straight into the layout's own lists instead of calling
                        // setPlayTracks, so the existing item views are kept.
                        if (value != null) {
                            layout.playTracks.addAll(value);
                            int addedCount = value.size();
                            int oldCount = layout.viewItems.size();
                            // The item that was last before this load had its divider hidden; it
                            // is shown again because new items now follow it.
                            PlayTrackItemView lastItem = layout.viewItems.get(layout.lastDividerHideIndex).get();
                            if (lastItem.divider != null) {
                                lastItem.divider.setVisibility(VISIBLE);
                            }
                            for (int i = 0; i < addedCount; i++) {
                                PlayTrackItemView itemView = new PlayTrackItemView(layout.getContext());
                                layout.viewItems.add(new WeakReference<PlayTrackItemView>(itemView));
                                layout.addView(itemView);
                                PlayTrackContent playTrack = value.get(i);
                                // A null track hides its view and stops adding further items.
                                if (playTrack == null) {
                                    itemView.setVisibility(GONE);
                                    break;
                                }
                                itemView.setVisibility(VISIBLE);
                                UserContent user = uMap != null ? uMap.get(playTrack.getUserId()) : null;
                                TrackContent track = null;
                                if (tMap != null) {
                                    track = tMap.get(playTrack.getTrackId());
                                }
                                itemView.setPlayTrack(playTrack, user, track);
                                // The new final item hides its divider and becomes the index to
                                // restore next time: 10 old items plus 5 new gives index 14.
                                if (i == addedCount - 1) {
                                    itemView.hideDivider();
                                    layout.lastDividerHideIndex = oldCount + i;
                                }
                            }
                            // drop views beyond the loaded items
                            if (value.size() + oldCount < layout.viewItems.size()) {
                                // Removes item views whose position is at or past oldCount plus
                                // the number just returned.
                                int index = 0;
                                for (WeakReference<PlayTrackItemView> reference : layout.viewItems) {
                                    PlayTrackItemView itemView = reference.get();
                                    if (index >= value.size() + oldCount && itemView != null) {
                                        layout.removeView(itemView);
                                        layout.viewItems.remove(index);
                                    }
                                    index++;
                                }
                            }
                            layout.requestLayout();
                        }
                    }
                }

                // Refresh loads leave last unchanged because they reload the same range; other
                // loads advance it by the number added.
                if (!refresh)
                    last += addedSize;
                // A load with count 2 (the collapse from the close button) hides the close button;
                // any other count shows it.
                btnSeeMore.setCloseButtonVisibility(limit == 2 ? View.GONE : View.VISIBLE);

                if(playTracks.size() == 0 && empty) {
                    friendsListeningWrapper.setVisibility(GONE);
                } else {
                    friendsListeningWrapper.setVisibility(VISIBLE);
                }

                // Shows see-more while the user follows more people than there are tracks loaded.
                if ( currentUser.getFolloweesNumber() > playTracks.size() ) {
                    btnSeeMore.setVisibility(VISIBLE);
                } else {
                    btnSeeMore.setVisibility(GONE);
                }

                // This check runs last, so it overrides the one above. With two or fewer tracks
                // and two or fewer followees, the divider and see-more are hidden; otherwise both
                // are shown.
                if ( !(playTracks.size() > 2 || currentUser.getFolloweesNumber() > 2) ) {
                    friendListeningDivider.setVisibility(GONE);
                    btnSeeMore.setVisibility(GONE);
                } else {
                    friendListeningDivider.setVisibility(VISIBLE);
                    btnSeeMore.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onError(Throwable e) {
                // Failures are only printed; the loading indicator is stopped so see-more can be
                // pressed again.
                e.printStackTrace();
                btnSeeMore.setLoading(false);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers only while attached, paired with the unregister in onDetachedFromWindow, so a
        // detached header gets no events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * EventBus delivers this on the main thread. A count of zero or less clears the text, and then
     * tracks 0 to last are reloaded as a refresh.
     */
    public void onEventMainThread(Events.FriendsListeningCountChanged e) {
        txtFriendsListeningCount.setText((e.current > 0) ? String.valueOf(e.current) : "");

        updateTrackList(0, last, true);
    }
}
