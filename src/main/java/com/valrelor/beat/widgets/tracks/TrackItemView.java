/*
 * A list row that shows one track in one of six styles. Those styles use four layouts, and
 * setTrack fills the row from a TrackContent. The style, fixed at construction, picks the layout,
 * which child views exist and which colors, icons and backgrounds apply. setTrack writes title,
 * artist line, number or cover, availability colors, the option button icon and the playing state,
 * which it reads from the app-wide play status. While attached to a window, the row listens on the
 * default EventBus and updates itself for star changes, play start or stop, and download progress.
 * The fields playing, downloadQueued and track are shared by these paths, and each path decides
 * whether the option button or the download indicator is visible.
 */
package com.valrelor.beat.widgets.tracks;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.LyricsActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.action.TrackActionSheet;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.PlayStatus;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.match.LocalTrack;
import com.valrelor.beat.match.MediaProviderQuery;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.TrackDownloadNotifier;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.utils.AudioTagPeeker;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.DownloadIndicatorView;
import com.valrelor.beat.widgets.MarqueeTextView;
import com.valrelor.beat.widgets.PlayingStatusView;

import java.io.File;
import java.io.IOException;

public class TrackItemView extends LinearLayout {

	/**
	 * Style codes for the constructor; any other value makes it throw IllegalArgumentException.
	 * AlbumStyle and TransparentAlbumStyle share one layout, and NewArtistStyle and
	 * NewArtistStyleWithAlbum share another.
	 */
	public static final class TrackItemViewStyle {
		public static final int NewMixStyle = 1;
        public static final int AlbumStyle = 2;
		public static final int TransparentAlbumStyle = 3;
		public static final int NewArtistStyle = 4;
		public static final int NewArtistStyleWithAlbum = 5;
        public static final int NewAlbumStyle = 6;
	}

    /**
     * Fixed at construction; nearly every rendering branch below switches on it.
     */
    private int style;
    private View basicLayout;
    private View circleLayout;
    /**
     * Exactly one of these two is visible at a time, and isChecked reads the state from
     * checkedView's visibility. uncheckedView is the track-number frame in album styles and the
     * cover image in mix and artist styles.
     */
    private View checkedView, uncheckedView;
    private MarqueeTextView trackTitleView, artistView;
    private ImageView coverImageView, btnStar;
    private DownloadIndicatorView downloadIndicator;

    private TextView albumView;
    private TextView trackNumberView, discView;
    private View parentalAdvisoryMark;
    private ImageButton optionButtonView;

    public TrackContent track;

    private boolean selectionMode;
    private boolean showAlbumTitle;

    /**
     * Codes computed in updateTrackOptionButton. Local audio wins over bought, bought over
     * available, and anything else is UNAVAILABLE.
     */
    public static final class OptionButtonStatus {
        private OptionButtonStatus() {}

        public static final int STORED = 1;
        public static final int NOT_MATCHED = 2;
        public static final int BOUGHT = 3;
        public static final int UNBOUGHT = 4;
        public static final int UNAVAILABLE = 5;
    }

    private OnClickTrackListener clickTrackListener;
    private OnStateChangeListener checkedChangeListener;
    private OnClickTrackListener showOptionMenuListener;
    private OnClickTrackListener playingStarButtonClickListener;

    /**
     * Last cover uri handed to the image loader, kept so that rebinding the same track skips
     * reloading the same non-null cover. coverWidthPx stays -1 until setCoverImage first reads the
     * dimension resource.
     */
    private String curCoverUrl;
    private int coverWidthPx = -1;
    /**
     * Static, so every row uses one peeker; peek fills its lyrics field, which is read right after
     * a successful peek.
     */
    private static AudioTagPeeker id3 = new AudioTagPeeker();

    private String albumArtistName;   // 앨범 리스트의 앨범 아티스트

    /**
     * True while the download indicator replaces the option button; every path that shows the
     * option button checks it first.
     */
    private boolean downloadQueued;
    /**
     * setPlaying only touches views when the value changes, so writing this field directly would
     * make a later setPlaying with the same value do nothing.
     */
    public boolean playing = false;
    /**
     * Read by setTrack and setPlaying, so setDiscVisible has to come before setTrack to affect the
     * bound row.
     */
    private boolean discVisible;

    private View parentLayout;

    /**
     * Indexed directly by track popularity in NewAlbumStyle, so popularity must be 0 to 5.
     */
    private int[] RANK_ICON_RES_IDS = new int[]{
            R.drawable.icon_rank_0,
            R.drawable.icon_rank_1,
            R.drawable.icon_rank_2,
            R.drawable.icon_rank_3,
            R.drawable.icon_rank_4,
            R.drawable.icon_rank_5
    };

	/**
	 * Code-created rows without a style use NewMixStyle, as do the XML-inflated constructors.
	 */
	public TrackItemView(Context context) {
		this(context, null, 0, TrackItemViewStyle.NewMixStyle);
	}

    public TrackItemView(Context context, final int style) {
        this(context, null, 0, style);
    }

    public TrackItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, TrackItemViewStyle.NewMixStyle);
	}

    public TrackItemView(final Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, TrackItemViewStyle.NewMixStyle);
    }

    /**
     * Inflates the style's layout into this view, then looks up the ids that all layouts share.
     * Style-specific views left unset stay null, and the null checks in the setters depend on
     * that.
     */
    private TrackItemView(final Context context, AttributeSet attrs, int defStyle, int style) {
        super(context, attrs, defStyle);

        this.style = style;

        final TrackItemView itemView = this;
        switch (style) {
            case TrackItemViewStyle.NewAlbumStyle: {
                inflate(context, R.layout.new_album_track_item_view, this);
                uncheckedView = findViewById(R.id.track_no_frame);
                trackNumberView = (TextView) findViewById(R.id.txt_track_no);
                discView = (TextView) findViewById(R.id.txt_disc_no);
                break;
            }
            case TrackItemViewStyle.TransparentAlbumStyle:
            case TrackItemViewStyle.AlbumStyle: {
                inflate(context, R.layout.remote_track_item_view, this);
                uncheckedView = findViewById(R.id.track_no_frame);
                trackNumberView = (TextView) findViewById(R.id.txt_track_no);
                discView = (TextView) findViewById(R.id.txt_disc_no);
                break;
            }
            case TrackItemViewStyle.NewMixStyle: {
                inflate(context, R.layout.mix_track_list_item_view, this);
                coverImageView = (ImageView) findViewById(R.id.img_cover_art);
                uncheckedView = coverImageView;
                break;
            }
            case TrackItemViewStyle.NewArtistStyle:
            case TrackItemViewStyle.NewArtistStyleWithAlbum: {
                inflate(context, R.layout.new_artist_track_item_view, this);
                coverImageView = (ImageView) findViewById(R.id.img_cover_art);
                uncheckedView = coverImageView;
                break;
            }
            default:
                throw new IllegalArgumentException("지정한 트랙 아이템 스타일을 알 수 없다.");
        }

        parentLayout = findViewById(R.id.parent_layout);
        basicLayout = findViewById(R.id.track_basic_layout);
        downloadIndicator = (DownloadIndicatorView) findViewById(R.id.downloading_circle_button);
        checkedView = findViewById(R.id.img_track_checked);
        parentalAdvisoryMark = findViewById(R.id.mark_parental_advisory);
        trackTitleView = (MarqueeTextView) findViewById(R.id.txt_track);
        artistView = (MarqueeTextView) findViewById(R.id.txt_artist);
        albumView = (TextView) findViewById(R.id.txt_album);
        optionButtonView = (ImageButton) findViewById(R.id.circle_button);
        btnStar = (ImageView) findViewById(R.id.btn_star);
        checkedChangeListener = null;

        // View 초기화
        setChecked(false);
        setBought(false);
        setStored(false);
        setPlaying(false);

        boolean selected = isChecked() || playing;
        // With playing false and no track, this sets the idle background and shows the option
        // button, since downloadQueued is still false.
        updateBackgroundColor(playing);

        // Taps on the main area go to clickTrackListener with the bound track, which is null until
        // setTrack runs.
        basicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickTrackListener != null) {
					clickTrackListener.onClick(itemView, itemView.track);
				}
			}
		});

		// A tap on the number or cover switches the row to checked and then notifies the listener.
		// In the global version, and in NewArtistStyleWithAlbum and NewMixStyle, the tap does
		// nothing.
		uncheckedView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!BeatPreference.isGlobalVersion()) {
                    if (style != TrackItemViewStyle.NewArtistStyleWithAlbum && style != TrackItemViewStyle.NewMixStyle) {
                        setChecked(true);
                        if (checkedChangeListener != null) {
                            checkedChangeListener.onStateChange(itemView, itemView.track, true);
                        }
                    }
				}
			}
		});

		// Tapping the check mark always unchecks, and the listener receives false after the views
		// have changed.
		checkedView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(false);
				if (checkedChangeListener != null) {
					checkedChangeListener.onStateChange(itemView, itemView.track, false);
				}
			}
		});

        optionButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showOptionMenuListener != null) {
                    showOptionMenuListener.onClick(itemView, itemView.track);
                }
            }
        });

        // The star button only forwards the tap; the icon changes later through setStarred or a
        // TrackStarStatusEvent.
        btnStar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playingStarButtonClickListener != null) {
                    playingStarButtonClickListener.onClick(itemView, itemView.track);
                }
            }
        });
	}

	public void setOnClickTrackListener(OnClickTrackListener listener) {
		this.clickTrackListener = listener;
	}

    public void setOnShowOptionMenuListener(OnClickTrackListener listener) {
        this.showOptionMenuListener = listener;
    }

    public void setOnPlayingStarButtonClickListener(OnClickTrackListener listener) {
        this.playingStarButtonClickListener = listener;
    }

    public void setOnPlayingReviewButtonClickListener(OnClickTrackListener listener) {
    }

    public void setOnPlayingAddToMixButtonClickListener(OnClickTrackListener listener) {
    }

    public void setOnPlayingTrackInfoButtonClickListener(OnClickTrackListener listener) {
    }

    public void setOnPlayingLyricsButtonClickListener(OnClickTrackListener listener) {
    }

	public void setCheckedChangeListener(OnStateChangeListener checkedChangeListener) {
		this.checkedChangeListener = checkedChangeListener;
	}

	/**
	 * Same as setTrack(track, null).
	 */
	public void setTrack(TrackContent track) {
        setTrack(track, null);
	}

    /**
     * The track is stored first because the helpers below read this.track rather than their
     * arguments. A null track clears text, cover, star, playing, indicator and advisory mark.
     */
    public void setTrack(TrackContent track, String highlightedTitle) {
        this.track = track;
        if (track == null) {
            setCoverImage(null);
            setTrackTitle("");
            setArtist("");
            setAlbum("");
            setStarred(false);
            setPlaying(false);
            showDownloadIndicator(false);
            setParentalAdvisory(false);
        } else {
            setParentalAdvisory(track.isParentalAdvisory());
            switch (style) {
                case TrackItemViewStyle.NewAlbumStyle:
                case TrackItemViewStyle.TransparentAlbumStyle:
                case TrackItemViewStyle.AlbumStyle: {
                    // Album styles show the track number in place of a cover, plus the disc number
                    // when setDiscVisible(true) was called earlier.
                    int number = track.getNumber();
                    if (trackNumberView != null) {
                        trackNumberView.setText(Integer.toString(number));
                    }
                    if (discView != null) {
                        if (discVisible) {
                            discView.setText(Integer.toString(this.track.getDiscNumber()));
                            discView.setVisibility(View.VISIBLE);
                        } else {
                            discView.setVisibility(View.GONE);
                        }
                    }
                    // 각 style에 맞는 추가 속성 SETTING
                    if (this.track != null) {
                        // A title track gets the orange number in every album style, and the two
                        // older album styles also switch the number's background drawable.
                        boolean titleTrack = this.track.isTitleTrack();
                        if (trackNumberView != null) {
                            switch (style) {
                                case TrackItemViewStyle.NewAlbumStyle:
                                    trackNumberView.setTextColor(getResources().getColor(titleTrack ? R.color.beat_orange : R.color.beat_news_tab_gray));
                                    break;
                                case TrackItemViewStyle.TransparentAlbumStyle:
                                    trackNumberView.setBackgroundResource(titleTrack ? R.drawable.bg_album_track_title_transparent : R.drawable.bg_album_track_normal_transparent);
                                    trackNumberView.setTextColor(getResources().getColor(titleTrack ? R.color.beat_orange : R.color.theme_mix_info_default_w));
                                    break;
                                case TrackItemViewStyle.AlbumStyle:
                                    trackNumberView.setBackgroundResource(titleTrack ? R.drawable.bg_album_track_title : R.drawable.bg_album_track_normal);
                                    trackNumberView.setTextColor(getResources().getColor(titleTrack ? R.color.beat_orange : R.color.mix_track_artist_color));
                                    break;
                            }

                        }
                    }
                }
                break;
                case TrackItemViewStyle.NewArtistStyle:
                case TrackItemViewStyle.NewArtistStyleWithAlbum:
                case TrackItemViewStyle.NewMixStyle:
                    // Only the mix and artist styles have a cover view; album styles never call
                    // setCoverImage here.
                    setCoverImage(track);
                    break;
            }

            setTrackTitle(track.getName());

            String artistText;
            if (style == TrackItemViewStyle.NewAlbumStyle) {
                // Duration is multiplied by 1000 before formatting, so 215 becomes 215000.
                String duration = TextUtil.timestampToText(track.getDuration() * 1000);
                String coverArtist = "";
                // The track artist is added only when it differs from the album artist, and
                // albumArtistName must be set through setAlbumArtistName before this runs. For
                // example, album artist "A", track artist "B" and featuring "C" give the duration,
                // then "  B", then "  feat. C".
                String trackArtistName = track.getArtistName();
                if (!TextUtils.isEmpty(trackArtistName) && !albumArtistName.equals(trackArtistName)) {
                    coverArtist += "  " + trackArtistName;
                }

                String feat = "";
                String featurings = track.getFeaturingArtistNamesString();
                if (!TextUtils.isEmpty(featurings)) {
                    feat += "  feat. " + featurings;
                }
                artistText = duration + coverArtist + feat;

                int popularity = track.getPopularity();
                // The popularity icon sits left of the artist text, with an 8-unit gap converted
                // to pixels by ScreenUtil.
                artistView.setCompoundDrawablesWithIntrinsicBounds(RANK_ICON_RES_IDS[popularity], 0, 0, 0);
                artistView.setCompoundDrawablePadding(ScreenUtil.toPx(8f));
            } else if (style == TrackItemViewStyle.NewArtistStyleWithAlbum) {
                // This style shows the album name here and moves the featuring names into the
                // title (see setTrackTitle).
                artistText = track.getAlbumName();
            } else {
                // Other styles give "X (feat. Y)", or just "X" when there are no featuring names.
                artistText = track.getCoverArtistNamesString();
                String featurings = track.getFeaturingArtistNamesString();
                if (!TextUtils.isEmpty(featurings)) {
                    artistText += " (feat. " + featurings + ")";
                }
            }
            setArtist(artistText);

            setAlbum(track.getAlbumName());

            // setAvailable runs first so that setBought and setStored can override it. A bought or
            // locally stored track is drawn as available even if isAvailable is false. Only the
            // value 2 counts for bought and starred.
            setAvailable(track.isAvailable());
            setBought(track.getBought() == 2);
            setStored(track.hasLocalAudio());
            setStarred(track.getStarred() == 2);

            // play status
            // check playing id
            PlayStatus ps = BeatApp.getInstance().playStatus;
            if(ps.isPlaying && ps.trackId != null) {
                if(ps.trackId.equals(track.getId()) || ps.trackId.equals(track.getMediaId())) {
                    setPlaying(true);
                }
                else
                    setPlaying(false);
            }
            else {
                setPlaying(false);
            }

            // Rebinding hides any download indicator; an active download shows again only on its
            // next status event.
            showDownloadIndicator(false);
        }
    }

    /**
     * Prefers the server id and falls back to the media id; null when no track is bound.
     */
    private String getTrackId() {
        return track == null ? null : track.getId() == null ? track.getMediaId() : track.getId();
    }

    public void setAlbumArtistName(String albumArtistName) {
        this.albumArtistName = albumArtistName;
    }

    /**
     * Opens the action sheet for the bound track with the given menu item ids.
     */
    final public TrackActionSheet showOptionMenu(BeatActivity activity, final int[] menuItems) {
        return TrackActionSheet.Companion.show(activity, this.track, null, null, menuItems);
    }

    /**
     * Stores the flag and re-applies the background for the current playing state.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        boolean selected = isChecked() || playing;
        updateBackgroundColor(playing);
    }

    /**
     * The flag changes only in layouts that have an album view. Call this before setTrack, because
     * setAlbum skips writing text while the title is hidden.
     */
    public void setShowAlbumTitle(boolean show) {
        if (albumView != null) {
            this.showAlbumTitle = show;
            albumView.setVisibility(this.showAlbumTitle ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checked state has no field of its own; it is whatever the check mark's visibility says.
     */
    private boolean isChecked() {
        return checkedView.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing unless the value changes. On a change it toggles marquee scrolling, the
     * background and, in new styles, the now-playing animation. Album rows hide the track and disc
     * numbers while playing, and other new styles show the bg_selected overlay instead. An
     * unavailable or missing track never shows the animation. The option button icon is refreshed
     * at the end.
     */
    private void setPlaying(final boolean playing) {
        if (playing != this.playing) {
            this.playing = playing;
            trackTitleView.setMarquee(playing);
            artistView.setPadding(0, 0, 0, 0);
            artistView.setMarquee(playing);
            boolean selected = isChecked() || playing;
            updateBackgroundColor(playing);

            if (isNewStyle()) {
                PlayingStatusView playingStatusView = (PlayingStatusView) findViewById(R.id.btn_now_playing);
                playingStatusView.setBarStyle(PlayingStatusView.BarStyle.WHITE);
                if (track != null && track.isAvailable()) {
                    if (playing) {
                        playingStatusView.startRadioPlayingAnim();
                        playingStatusView.setVisibility(View.VISIBLE);
                        if (style == TrackItemViewStyle.NewAlbumStyle) {
                            trackNumberView.setVisibility(View.GONE);
                            discView.setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.bg_selected).setVisibility(View.VISIBLE);
                        }
                    } else {
                        playingStatusView.stopRadioPlayingAnim();
                        playingStatusView.setVisibility(View.GONE);
                        if (style == TrackItemViewStyle.NewAlbumStyle) {
                            trackNumberView.setVisibility(View.VISIBLE);
                            discView.setVisibility(discVisible ? View.VISIBLE : View.GONE);
                        } else {
                            findViewById(R.id.bg_selected).setVisibility(View.GONE);
                        }
                    }
                } else {
                    playingStatusView.stopRadioPlayingAnim();
                    playingStatusView.setVisibility(View.GONE);
                }
            }
            updateTrackOptionButton();
        }
    }

    /**
     * Bought only ever forces the available look; false leaves the current colors.
     */
    private void setBought(boolean bought) {
        if (bought) {
            setAvailable(true);
        }
        updateTrackOptionButton();
    }

	/**
	 * Same as setBought: stored forces the available look, and false changes nothing but the
	 * button icon.
	 */
	public void setStored(boolean stored) {
		if (stored) {
			setAvailable(true);
		}
        updateTrackOptionButton();
	}

	/**
	 * Every style except AlbumStyle is transparent here. In those styles an available title is
	 * orange for a NewAlbumStyle title track, black in NewMixStyle and white otherwise; an
	 * unavailable one is ash gray. isTitleTrack is only read in NewAlbumStyle, because the &&
	 * short-circuits.
	 */
	private void setAvailable(boolean available) {
		Resources resources = getResources();
		if (isTransparentStyle()) {
            trackTitleView.setTextColor(resources.getColor(available ?
											(style == TrackItemViewStyle.NewAlbumStyle && track.isTitleTrack()) ? R.color.beat_orange :
                                            (style == TrackItemViewStyle.NewMixStyle) ? R.color.black : R.color.white :
													R.color.beat_ash_gray_third));
            if(artistView != null) {
                artistView.setTextColor(resources.getColor(available ? R.color.beat_news_tab_gray : R.color.beat_ash_gray));
            }
		} else {
            trackTitleView.setTextColor(resources.getColor(available ? R.color.mix_track_title_color : R.color.mix_track_title_color_unbought));
            if(artistView != null)
                artistView.setTextColor(resources.getColor(available ? R.color.mix_track_artist_color : R.color.mix_track_artist_color_unbought));
		}
        updateTrackOptionButton();
	}

    /**
     * Maps the bound track to a status and then to a button drawable. An unmatched local file
     * hides the button with INVISIBLE, keeping its space, and returns before any icon is set. For
     * other statuses the button is shown only while no download is queued. With no track, nothing
     * changes.
     */
    private final void updateTrackOptionButton() {
        if(track != null) {
            int trackStatus;
            if(track.hasLocalAudio()) {
                if(!track.isMatched())
                    trackStatus = OptionButtonStatus.NOT_MATCHED;
                else
                    trackStatus = OptionButtonStatus.STORED;
            }
            else if(track.isBought())
                trackStatus = OptionButtonStatus.BOUGHT;
            else if(track.isAvailable())
                trackStatus = OptionButtonStatus.UNBOUGHT;
            else
                trackStatus = OptionButtonStatus.UNAVAILABLE;

            int resId;
            switch(trackStatus) {
                case OptionButtonStatus.NOT_MATCHED:
                    optionButtonView.setVisibility(View.INVISIBLE);
                    return;
                case OptionButtonStatus.BOUGHT:
                    resId = R.drawable.btn_track_opt_download_transparency;
                    break;
                case OptionButtonStatus.UNAVAILABLE:
                    resId = R.drawable.btn_track_opt_locked_transparency;
                    break;
                case OptionButtonStatus.STORED:
                    resId = isTransparentStyle() ? R.drawable.btn_track_opt_arrow_gray_transparency : R.drawable.btn_track_opt_arrow_gray_white;
                    break;
                default:
                    resId = isTransparentStyle() ? R.drawable.btn_track_opt_arrow_line : R.drawable.btn_track_opt_arrow_white;
                    break;
            }
            optionButtonView.setImageResource(resId);
            if (!downloadQueued) {
                optionButtonView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackTitle(CharSequence title) {
        if (trackTitleView != null) {
            // Featuring names are appended only in NewArtistStyleWithAlbum, so "Song" with
            // featuring "B" becomes "Song (feat. B)". Other styles put those names in the artist
            // line.
            String featuring = track == null ? "" : track.getFeaturingArtistNamesString();

            trackTitleView.setText(title + ((style == TrackItemViewStyle.NewArtistStyleWithAlbum && !featuring.isEmpty()) ? String.format(" (feat. %s)", featuring) : ""));
        }
    }

    private void setArtist(String artist) {
        if (artistView != null) {
            artistView.setText(artist);
        }
    }

    /**
     * Text is written only while the album title is shown, so showing it later leaves old or empty
     * text until the next setTrack.
     */
    private void setAlbum(String album) {
        if (albumView != null && showAlbumTitle) {
            albumView.setText(album);
        }
    }

    /**
     * The cover width comes from a dimension resource the first time and is reused after that. A
     * null uri is always passed to the loader, so clearing the cover takes effect, while a repeat
     * of the same non-null uri is skipped.
     */
    private void setCoverImage(TrackContent track) {
        if (coverImageView != null) {
            if (coverWidthPx <= 0) {
                coverWidthPx = getResources().getDimensionPixelSize(R.dimen.track_list_item_album_cover_height);
            }

            String uri = ImageHelper.getAlbumCoverUri(track, coverWidthPx);
            if(uri == null || !uri.equals(curCoverUrl)) {
                ImageHelper.displayAlbumCover(uri, coverImageView, coverWidthPx);
            }
            curCoverUrl = uri;
        }
    }

    /**
     * Only stores the flag; it shows up on the next setTrack or setPlaying.
     */
    public void setDiscVisible(boolean discVisible) {
        this.discVisible = discVisible;
    }

    /**
     * AlbumStyle uses the playing-star pair, NewMixStyle the small yellow and gray pair, and the
     * other styles the yellow and line icons.
     */
    public void setStarred(boolean starred) {
        if (btnStar != null) {
            if (!isTransparentStyle()) {
                btnStar.setImageResource(starred ? R.drawable.btn_playing_starred : R.drawable.btn_playing_star);
            } else {
                btnStar.setImageResource(style == TrackItemViewStyle.NewMixStyle ? (starred ? R.drawable.btn_star_y_small : R.drawable.btn_star_g_small) :
                        (starred ? R.drawable.icon_yellow_star : R.drawable.icon_line_star));
            }
        }
    }

    /**
     * The background depends on the style group and on playing. The method also re-shows the
     * option button unless the bound track is an unmatched local file. When the row is playing, it
     * may load lyrics for the bound track.
     */
    private void updateBackgroundColor(boolean playing) {
        if (circleLayout == null) {
            // Looked up once and cached.
            circleLayout = findViewById(R.id.circle_layout);
        }

        if (style == TrackItemViewStyle.TransparentAlbumStyle) {
            if(playing) {
                parentLayout.setBackgroundColor(getResources().getColor(R.color.default_alpha_divider));
            }
            else {
                parentLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }
        else if(isNewStyle()) {
            if(playing) {
                parentLayout.setBackgroundResource(R.drawable.btn_playing_track_bg);
            } else {
                // The idle background in new styles is the theme's selectableItemBackground,
                // resolved from the current theme each time.
                TypedValue tv = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, tv, true);
                parentLayout.setBackgroundResource(tv.resourceId);
            }
        }
        else {
            if(playing)
                parentLayout.setBackgroundColor(getResources().getColor(R.color.beat_white));
            else {
                parentLayout.setBackgroundResource(R.drawable.default_list_item);
            }
        }

        // Skips the one case where updateTrackOptionButton hid the button on purpose, so an
        // unmatched local track's button stays hidden.
        if (track == null || !track.hasLocalAudio() || track.isMatched()) {
            optionButtonView.setVisibility(downloadQueued ? View.GONE : View.VISIBLE);
        }

        if (playing) {
            TrackContent track = this.track;
            if(track != null) {
                // Lyrics are read from the local file's tags only when the track has none yet and
                // has a media id. An id that does not parse as a long, or has no local entry, is skipped.
                if((track.getLyrics() == null || track.getLyrics().trim().isEmpty()) && !TextUtils.isEmpty(track.getMediaId())) {
                    String lyrics = null;
                    LocalTrack localTrack;
                    try {
                        localTrack = MediaProviderQuery.getQuery().getTrack(Long.parseLong(track.getMediaId()), false);
                    } catch (NumberFormatException e) {
                        localTrack = null;
                    }
                    // Lyrics come from the local file at the provider's uri, and an IOException
                    // from reading the tags only leaves lyrics null.
                    File f = localTrack == null ? null : new File(localTrack.uri);
                    try {
                        if (f != null && id3.peek(f)) {
                            lyrics = id3.lyrics;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (lyrics != null) {
                        track.setLyrics(lyrics);
                    }
                }

                // Any non-null lyrics, even empty ones loaded earlier, pass this check.
                if(track.getLyrics() != null) {
                    if(this.getContext() instanceof FragmentActivity) {
                        setOnPlayingLyricsButtonClickListener(new OnClickTrackListener() {
                            @Override
                            public void onClick(TrackItemView itemView, TrackContent track) {
                                LyricsActivity.Companion.start(itemView.getContext(), track);
                            }
                        });
                    }
                }
            }
        }
    }

	/**
	 * The background is refreshed first, then the two marks swap. Artist styles also show
	 * bg_selected while the row is checked or playing.
	 */
	public void setChecked(boolean checked) {
        updateBackgroundColor(playing);
        uncheckedView.setVisibility(checked ? GONE : VISIBLE);
		checkedView.setVisibility(checked ? VISIBLE : GONE);

        if(isArtistStyle()) {
            findViewById(R.id.bg_selected).setVisibility(checked || playing ? VISIBLE : GONE);
        }
	}

	private void setParentalAdvisory(boolean parentalAdvisory) {
		// Hidden in the global version no matter what the track says.
		parentalAdvisoryMark.setVisibility((BeatPreference.isGlobalVersion() || !parentalAdvisory) ? GONE : VISIBLE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registration is tied to window attachment, so rows that are recycled or offscreen get no
		// events. greenrobot EventBus delivers the onEventMainThread methods on the main thread.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * On a matching id the bound track is replaced by the event's track object, so later reads see
	 * its state.
	 */
	public void onEventMainThread(Events.TrackStarStatusEvent event) {
        try {
            if (this.getTrackId() != null && event.track.getId().equals(this.getTrackId())) {
                track = event.track;
                setStarred(event.track.isStarred());
            }
        } catch (NullPointerException npe) {

        }
	}

    /**
     * Only a requested start with a play context and a bound track gets through. The current
     * playable is fetched asynchronously, and every attached row sets playing to whether its id
     * matches. This is the path that clears rows that were playing before.
     */
    public void onEventMainThread(Events.PlayPrepareChangeEvent event) {
        if(event == null || !event.isRequestStart() || event.getPlayContext() == null || this.getTrackId() == null) {
            return;
        }

        final TrackItemView itemView = this;
        BeatApp.thens(PlayerServiceHelper.getCurrentPlayable(), new CompleteCallback<IBeatPlayable>() {
            @Override
            protected void onSuccess(IBeatPlayable value) {
                IBeatPlayable playable = value;
                if (playable != null) {

                    String trackId = playable.getTrackId();

                    boolean playing = itemView.getTrackId() != null && itemView.getTrackId().equals(trackId);
                    itemView.setPlaying(playing);
                }
            }
        });
    }

    /**
     * A stop clears this row at once. A start asks the player service for the current playable and
     * only marks a matching row as playing; it never clears other rows. Errors in that lookup are
     * printed and the row is left as it was.
     */
    public void onEventMainThread(final Events.PlayStateChangeEvent event) {
        if(event == null || event.getPlayContext() == null)
            return;

        if (event.isPlaying()) {
            final TrackItemView itemView = this;
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                @Override
                public void onConnected(IBeatPlayerService playerService) {
                    try {
                        IBeatPlayable play = playerService.getCurrentPlayable();
                        if (play == null) {
                            Log.e("TrackItemView", "IBeatPlayerService#getCurrentPlayable() is null");
                        } else if (play.getPlayableId() == null) {
                            Log.e("TrackItemView", "IBeatPlayerService#getCurrentPlayable().getPlayableId() is null");
                        } else {
                            String playingId = play.getPlayableId().toString();
                            if (playingId.equals(itemView.track.getId())
                                    || playingId.equals(itemView.track.getMediaId())) {
                                itemView.setPlaying(true);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            setPlaying(false);
        }
    }

    public void onEventMainThread(Events.TrackDownloadStatusEvent event) {
        StoredTrack storedTrack = event.getStoredTrack();
        // Events for other tracks are ignored by comparing against track.getId() only; a row
        // without a track ignores them all.
        if (storedTrack == null ||
                this.track == null ||
                storedTrack.trackId == null ||
                !storedTrack.trackId.equals(this.track.getId())) {
            return;
        }

        // Statuses 3 and 4 are ignored on purpose, and any other value not handled below is only
        // logged.
        int status = event.getStatus();
        switch (status) {
            case 2:
                // Shows the indicator and sets progress as a fraction. The float cast keeps 512 of
                // 2048 bytes at 0.25 instead of the integer result 0, and a total of 0 gives 0
                // rather than a division by zero.
                showDownloadIndicator(true);
                downloadIndicator.setStarted(true);
                TrackDownloadNotifier.DownloadRecord record = event.getRecord();
                if (record != null) {
                    if (record.totalBytes > 0) {
                        downloadIndicator.setProgress((float) record.downloadBytes / record.totalBytes);
                    } else {
                        downloadIndicator.setProgress(0);
                    }
                }
                break;
            case 0:
                /*
                서버로 부터 최신 상태의 트랙 정보를 가져와서 해당 트랙의 정보를 업데이트 시킨다.
                 */
                final TrackItemView itemView = this;
                TrackResolver resolver = TrackResolver.i(getContext());
                resolver.getTrackByTrackId(track.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object returnValue) {
                        itemView.track = (TrackContent) returnValue;
                        itemView.updateTrackOptionButton();
                        itemView.showDownloadIndicator(false);
                        itemView.downloadIndicator.setStarted(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        itemView.showDownloadIndicator(false);
                        itemView.downloadIndicator.setStarted(false);
                    }
                });
                break;
            case 1: {
                // Hides the indicator without refreshing the track.
                showDownloadIndicator(false);
                downloadIndicator.setStarted(false);
                break;
            }
            case 3:
            case 4:
                break;
            default:
                Log.e("TrackItemView", "Unknown TrackDownloadStatusEvent status: " + status);
                break;
        }
    }

    /**
     * Acts only on a change, always swapping the option button and the indicator together.
     */
    private void showDownloadIndicator(boolean show) {
        if (downloadQueued != show) {
            downloadQueued = show;
            if (downloadQueued) {
                optionButtonView.setVisibility(View.GONE);
                downloadIndicator.setVisibility(View.VISIBLE);
            } else {
                downloadIndicator.setVisibility(View.GONE);
                optionButtonView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True for every style except AlbumStyle.
     */
    private boolean isTransparentStyle() {
		return (style == TrackItemViewStyle.TransparentAlbumStyle || isNewStyle());
	}

    /**
     * The mix, new album and both artist styles; these layouts have the now-playing view and the
     * selected overlay.
     */
    private boolean isNewStyle() {
        return (style == TrackItemViewStyle.NewMixStyle || style == TrackItemViewStyle.NewAlbumStyle || isArtistStyle());
    }

    private boolean isArtistStyle() {
        return (style == TrackItemViewStyle.NewArtistStyle || style == TrackItemViewStyle.NewArtistStyleWithAlbum);
    }

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		if (basicLayout != null) {
			basicLayout.setOnLongClickListener(l);
		}
	}

	/**
	 * checked is the state the row was just switched to.
	 */
	public interface OnStateChangeListener {
		public void onStateChange(TrackItemView itemView, TrackContent track, boolean checked);
	}

	/**
	 * Shared by row taps, the option button and the star button; track is whatever is bound when
	 * the tap happens.
	 */
	public interface OnClickTrackListener {
		public void onClick(TrackItemView itemView, TrackContent track);
	}

}
