/*
 * Shows a horizontal bar of six action buttons (star, review, add, share, buy, gift) for either
 * one track (mode 0) or a whole album (mode 1), styled dark or white. The constructor reads the
 * styled attributes, inflates the buttons and hides buy, add and gift for the global version.
 * setTrack stores a track and setAlbum loads the album's tracks in the background. Both then feed
 * updateState, which sets the star, buy and stored state from that content. While attached, the
 * view listens on the default EventBus so that buy, star and download events update the buttons.
 * setActionMode should come before setTrack or setAlbum, because updateState and every event
 * handler switch on the mode.
 */
package com.valrelor.beat.widgets;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DetailActionContainer extends LinearLayout {

    private TextView imgTrackArchive;
    private TextView imgReview;
    private TextView imgTrackShare;
    private TextView imgTrackBuy;
    private TextView imgTrackAdd;
    private TextView[] btns;
    private TextView imgGift;
    private OnDetailActionListener listener;
    /**
     * Last value passed to setBought; updateState reads it to decide whether an unavailable track
     * still shows its buy button.
     */
    private boolean bought = false;
    /**
     * 0 is track mode and 1 is album mode; any other value makes setActionMode, updateState and
     * the event handlers do nothing.
     */
    private int mode = 0;
    private boolean showDivider = true;
    private boolean whiteBg = false;
    private AlbumContent album;
    /**
     * Filled only by the setAlbum callback; stays null until that load succeeds, which keeps the
     * album branch of updateState idle.
     */
    private List<TrackContent> tracks;
    private TrackContent track;

    public DetailActionContainer(Context context) {
        this(context, null);
    }

    public DetailActionContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailActionContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The divider flag defaults to true, the white background to false.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.DetailActionContainer, 0, 0);
        showDivider = styledAttributes.getBoolean(R.styleable.DetailActionContainer_dac_showDivider, true);
        whiteBg = styledAttributes.getBoolean(R.styleable.DetailActionContainer_dac_whiteBg, false);
        styledAttributes.recycle();

        setOrientation(LinearLayout.HORIZONTAL);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_detail_action_container, this, true);

        imgTrackArchive = (TextView) view.findViewById(R.id.img_track_archive);
        imgReview = (TextView) view.findViewById(R.id.img_comment);
        imgTrackAdd = (TextView) view.findViewById(R.id.img_track_add);
        imgTrackShare = (TextView) view.findViewById(R.id.img_track_share);
        imgTrackBuy = (TextView) view.findViewById(R.id.img_track_buy);
        imgGift = (TextView) view.findViewById(R.id.img_gift);
        // Built before setWhiteBg runs, because setWhiteBg recolors every entry of this array and
        // would fail on a null array.
        btns = new TextView[]{imgTrackArchive, imgReview, imgTrackAdd, imgTrackShare, imgTrackBuy, imgGift};

        setShowDivider(showDivider);
        setWhiteBg(whiteBg);

        imgTrackBuy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imgTrackAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imgTrackArchive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imgReview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imgTrackShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        imgGift.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // These three buttons are hidden for the global version; enableBuyAlbumButton and
        // updateState re-check the same flag, so buy never reappears there.
        imgTrackBuy.setVisibility(BeatPreference.isGlobalVersion() ? View.GONE : View.VISIBLE);
        imgTrackAdd.setVisibility(BeatPreference.isGlobalVersion() ? View.GONE : View.VISIBLE);
        imgGift.setVisibility(BeatPreference.isGlobalVersion() ? View.GONE : View.VISIBLE);

    }

    /**
     * Only hides buttons and never makes one visible again, so buttons hidden by an earlier call
     * stay hidden. Mode 0 hides gift; mode 1 hides archive, add, review and share, leaving buy and
     * gift.
     */
    public void setActionMode(int mode) {
        this.mode = mode;

        switch(this.mode) {
            case 0:
                imgGift.setVisibility(View.GONE);
                break;
            case 1:
                imgTrackArchive.setVisibility(View.GONE);
                imgTrackAdd.setVisibility(View.GONE);
                imgReview.setVisibility(View.GONE);
                imgTrackShare.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The starred icon is the same on both backgrounds; only the unstarred icon depends on whiteBg
     * as it is at call time.
     */
    public void setStarred(boolean starred) {
        if (starred) {
            imgTrackArchive.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(BeatApp.getInstance(), R.drawable.btn_trackinfo_unstar), null, null);
            imgTrackArchive.setText(R.string.option_label_starred);
        } else {
            imgTrackArchive.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(BeatApp.getInstance(), (whiteBg ? R.drawable.btn_g_star : R.drawable.btn_trackinfo_star)), null, null);
            imgTrackArchive.setText(R.string.acc_track_star);
        }
    }

    public void setArchived(boolean isArticle) {
        setStarred(isArticle);
    }

    /**
     * Stored content hides the buy button; otherwise it is shown unless this is the global
     * version.
     */
    public void setStored(boolean stored) {
        if (stored)
            disableBuyAlbumButton();
        else
            enableBuyAlbumButton();
    }

    /**
     * Picks the download or buy icon and label by bought, and the icon set by whiteBg at call
     * time.
     */
    public void setBought(boolean bought) {
        if (bought) {
            imgTrackBuy.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(BeatApp.getInstance(), (whiteBg ? R.drawable.btn_g_download : R.drawable.btn_trackinfo_download)), null, null);
            imgTrackBuy.setText(R.string.acc_mix_download);
        } else {
            imgTrackBuy.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(BeatApp.getInstance(), (whiteBg ? R.drawable.btn_g_buy : R.drawable.btn_trackinfo_buy)), null, null);
            imgTrackBuy.setText(R.string.acc_track_buy);
        }
        this.bought = bought;
    }

    private void disableBuyAlbumButton() {
        imgTrackBuy.setVisibility(View.GONE);
    }

    private void enableBuyAlbumButton() {
        imgTrackBuy.setVisibility(BeatPreference.isGlobalVersion() ? View.GONE : View.VISIBLE);
    }

    public void setOnDetailActionListener(OnDetailActionListener listener) {
        this.listener = listener;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    /**
     * Recolors the background, the text of all six buttons and the add and gift icons. The star
     * and buy icons are only redrawn by the next setStarred or setBought call, so calling this
     * later leaves those two icons on the old background.
     */
    public void setWhiteBg(boolean whiteBg) {
        this.whiteBg = whiteBg;

        setBackgroundColor(getResources().getColor(whiteBg ? R.color.windowBackground : R.color.beat_black_ninety_five_second));
        for(TextView btn : btns) btn.setTextColor(getResources().getColor(whiteBg ? R.color.detail_action_container_txt_g : R.color.detail_action_container_txt));
        imgTrackAdd.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(BeatApp.getInstance(), (whiteBg ? R.drawable.btn_g_addmix : R.drawable.btn_trackinfo_add)), null, null);
        imgGift.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(BeatApp.getInstance(), (whiteBg ? R.drawable.btn_g_gift : R.drawable.btn_etcinfo_gift)), null, null);
    }

    public void setTrack(TrackContent track) {
        this.track = track;
        updateState();
    }

    /**
     * Tracks arrive asynchronously; on success the result is cast to a List and updateState runs
     * again. On error, tracks keeps its previous value, so the album state is not updated.
     */
    public void setAlbum(AlbumContent album) {
        this.album = album;
        TrackResolver.create(getContext())
                .getAlbumTracks(album.getAlbumId(),
                                new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        tracks = (List) result;
                                        updateState();
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        // ignore
                                    }
                                });

    }

    public final void updateState() {
        switch(mode) {
            case 0:
                if (track != null) {
                    // A starred or bought value of exactly 2 counts as set; any other value counts
                    // as not set.
                    setArchived(track.getStarred() == 2);
                    setBought(track.getBought() == 2);
                    // Runs after setBought so that the bought field is current when the
                    // unavailable branch below reads it.
                    setStored(track.hasLocalAudio());

                    // An unavailable track hides gift and shows buy only if it is already bought
                    // and this is not the global version. Example: unavailable, bought, not global
                    // gives a visible buy button with the download icon.
                    if (!track.isAvailable()) {
                        imgTrackBuy.setVisibility(bought && !BeatPreference.isGlobalVersion() ? View.VISIBLE : View.GONE);
                        imgGift.setVisibility(View.GONE);
                    }
                }
                break;
            case 1:
                // Needs both the album and its loaded tracks. The album counts as buyable if any
                // track is available, bought if every track's bought value is 2, and stored if
                // every track has local audio. An empty list is not buyable but counts as bought
                // and stored, so buy is hidden. Example: one available, bought, stored track plus
                // one unavailable track whose bought value is 1 gives buyable, not bought and not
                // stored, so buy is shown unless this is the global version.
                if (album != null && tracks != null) {
                    boolean isAlbumBuyable = false;
                    for(TrackContent item : tracks) {
                        if (item.isAvailable()) {
                            isAlbumBuyable = true;
                            break;
                        }
                    }
                    if (!isAlbumBuyable)
                        disableBuyAlbumButton();
                    else
                        enableBuyAlbumButton();

                    boolean isAlbumBought = true;
                    for (TrackContent item : tracks) {
                        if (item.getBought() != 2) {
                            isAlbumBought = false;
                            break;
                        }
                    }

                    setBought(isAlbumBought);

                    boolean isAlbumStored = true;
                    for (TrackContent item : tracks) {
                        if (!item.hasLocalAudio()) {
                            isAlbumStored = false;
                            break;
                        }
                    }

                    // An album with no available track keeps the buy button hidden, stored or not.
                    setStored(isAlbumStored || !isAlbumBuyable);
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with unregister on detach, so the onEventMainThread handlers
        // below only receive events while the view is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Track mode sets bought to whether this track's id is in the event, so an event without it
     * clears the state. Album mode marks bought once every track is bought or in the event; a
     * null list leaves it unchanged.
     */
    public void onEventMainThread(Events.TrackBuyEvent event) {
        switch(this.mode) {
            case 0:
                if (track != null)
                    setBought(event.getBoughtTrackIds().contains(track.getId()));
                break;
            case 1:
                if (tracks != null) {
                    // As in the album rule above, bought only once every track is bought.
                    boolean isAlbumBought = true;
                    for (TrackContent item : tracks) {
                        if (item.getBought() != 2 && !event.getBoughtTrackIds().contains(item.getId())) {
                            isAlbumBought = false;
                            break;
                        }
                    }
                    // Album mode never sets bought back to false here; only updateState can do
                    // that.
                    if (isAlbumBought) setBought(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only the button changes; the stored track object is not modified, so a later updateState
     * applies track.getStarred() again.
     */
    public void onEventMainThread(Events.TrackStarStatusEvent event) {
        if (track != null && mode == 0) {
            if (track.getId() != null && track.getId().equals(event.track.getId()))
                setArchived(event.track.isStarred());
        }
    }

    /**
     * Only status 0 is handled: when the stored track id matches the current track, buy is hidden
     * as stored. Other statuses change nothing.
     */
    public void onEventMainThread(Events.TrackDownloadStatusEvent event) {
        if (track != null && mode == 0) {
            switch (event.getStatus()) {
                case 0:
                    String trackId = event.getStoredTrack().trackId;
                    if (trackId.equals(track.getId()))
                        setStored(true);
                    break;
               default:
                   break;
            }
        }
    }

    /**
     * Has no methods; an instance is only kept by setOnDetailActionListener.
     */
    public interface OnDetailActionListener {
    }
}
