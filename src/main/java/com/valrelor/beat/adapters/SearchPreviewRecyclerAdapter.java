/*
 * Adapts a mixed list of search preview results (section headers, trending tracks, artists,
 * albums, tracks and mixes) to a RecyclerView, picking a row layout per entry and binding its data
 * and click actions. Each entry's type maps to an int view type in getItemViewType, which
 * onCreateViewHolder turns into a matching holder and onBindViewHolder fills by checking the
 * holder's class. Track rows add multi-select: toggled tracks go into checkedTracks, whose size
 * drives the shared TrackListActionBar, and that bar's close, star and add-to-mix buttons (wired
 * in the constructor) act on the selection and then reset it. Most row clicks record search
 * history and send a search action log with the adapter's keyword.
 */
package com.valrelor.beat.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.activities.musicinfo.ArtistInfoActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.api.model.SearchHeader;
import com.valrelor.beat.api.model.SearchPreviewCompat;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.dialogs.action.TrackActionSheet;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.PlayStatus;
import com.valrelor.beat.mix.SaveToMixDialogFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.contents.BaseContent;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.AdultVerifyDialog;
import com.valrelor.beat.widgets.BeatToast;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;
import com.valrelor.beat.widgets.viewholder.AlbumItemViewHolder;
import com.valrelor.beat.widgets.viewholder.AlbumItemClickListener;
import com.valrelor.beat.widgets.viewholder.ArtistItemViewHolder;
import com.valrelor.beat.widgets.viewholder.ArtistItemClickListener;
import com.valrelor.beat.widgets.viewholder.BeatSearchResultViewHolder;
import com.valrelor.beat.widgets.viewholder.MixItemViewHolder;
import com.valrelor.beat.widgets.viewholder.MixItemClickListener;
import com.valrelor.beat.widgets.viewholder.TrackItemViewHolder;
import com.valrelor.beat.widgets.viewholder.ItemClickListener;
import com.valrelor.beat.widgets.viewholder.TrendingTrackItemViewHolder;
import com.valrelor.beat.widgets.viewholder.TrackClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the search preview list; it also owns the selection state behind the
 * TrackListActionBar passed in, since the constructor installs that bar's button listeners.
 */
public final class SearchPreviewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Backing list of preview entries; it may be null, in which case getItemCount reports 0 and
	 * getItem returns null.
	 */
	private final List<SearchPreviewCompat> resultList;
	private final MusicService musicService;
	/**
	 * Search keyword handed to each content holder for name highlighting and sent with every
	 * search action log.
	 */
	private final String keyword;
	/**
	 * Activity used to start detail screens and show dialogs; the add-to-mix handler replaces it
	 * with the most recently shown activity, so it can change after construction.
	 */
	BeatActivity activity;
    final TrackListActionBar trackListActionBar;
    final PreviewTrackActionListener trackActionListener;
    /**
     * Tracks the user has ticked in track rows; the list is set to null whenever the selection is
     * reset and created again on the next tick, so every reader checks for null first.
     */
    List<TrackContent> checkedTracks;
    private static final int[] TRACK_OPTIONS = new int[] { 10, 20, 30, 40 };
    /**
     * Image options are built once per adapter and reused for every bind; album options also serve
     * mix covers.
     */
    private DisplayImageOptions artistDisplayOptions = BeatApp.getInstance().getAppDefaultArtistDisplayImageOptions().build();
    private DisplayImageOptions albumDisplayOptions = BeatApp.getInstance().getDefaultAlbumArtImageOptions().build();

    /**
     * Keeps the list and keyword as given, starts with an empty selection and creates a
     * MusicService for search logging, then wires the action bar's close, star and add-to-mix
     * buttons to act on checkedTracks.
     */
    public SearchPreviewRecyclerAdapter(List<SearchPreviewCompat> list, String keyword, BeatActivity activity, TrackListActionBar trackListActionBar, PreviewTrackActionListener listener) {
		this.resultList = list;
		this.keyword = keyword;
		this.activity = activity;
		this.trackListActionBar = trackListActionBar;
		this.trackActionListener = listener;
        this.checkedTracks = new ArrayList<>();
		musicService = new MusicService(activity);

        // The anonymous listeners below reach the adapter's fields through this reference, so a
        // reset inside them changes the adapter's live selection.
        final SearchPreviewRecyclerAdapter adapter = this;
        trackListActionBar.setOnClickCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Closing does anything only while the bar is shown and both the listener and the
				// bar exist; it then hides the bar, zeroes its count, drops the selection and asks
				// the listener to refresh track rows.
				if (trackListActionBar.isShown()) {
					if (adapter.trackActionListener != null && adapter.trackListActionBar != null) {
						adapter.trackListActionBar.hide(TrackListActionBar.HideAnim.None);
						adapter.trackListActionBar.setCount(0);
						adapter.checkedTracks = null;
						adapter.trackActionListener.updateTrackStatus();
					}
				}
            }
        });

        trackListActionBar.setOnClickStarListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Starring needs at least one selected track; the list passed to the action by
				// BeatUtil.matchAndDo is what gets starred.
				if (adapter.checkedTracks != null && adapter.checkedTracks.size() > 0) {
					BeatUtil.matchAndDo(adapter.checkedTracks, new BeatUtil.MatchAction() {
						@Override
						public void action(List<TrackContent> tracks) {
							// On success the resolver's result is cast to the list of starred
							// tracks; its size fills the completion toast and the list goes to the
							// listener so rows can show the new star state.
							TrackResolver.create(BeatApp.getInstance()).starTracks(tracks, new BaseResolver.AlbumListWithTotalCountResultHandler() {
								@Override
								public void onSuccess(Object result) {
									List<TrackContent> trackContents = (List<TrackContent>) result;
									BeatToastDialog.showToast(BeatApp.getInstance().getString(R.string.num_asterisk_complete, trackContents.size()));

									if (adapter.trackActionListener != null) {
										adapter.trackActionListener.updateTracks(trackContents);
									}

									// The selection is reset only after a successful star call; on
									// error it stays, so the user can try again.
									if (adapter.trackActionListener != null && adapter.trackListActionBar != null) {
										adapter.trackListActionBar.hide(TrackListActionBar.HideAnim.None);
										adapter.trackListActionBar.setCount(0);
										adapter.checkedTracks = null;
										adapter.trackActionListener.updateTrackStatus();
									}
								}

								// A failed star request only shows a short error toast.
								@Override
								public void onError(Throwable error) {
									BeatToastDialog.showErrorShort(adapter.activity.getString(R.string.star_tracks_failure));
								}
							});
						}
					});
				}
            }
        });

        trackListActionBar.setOnClickAddToMixListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Unlike starring, this checks only for a non-null selection, not for a non-empty
				// one.
				if (adapter.checkedTracks != null) {
					BeatUtil.matchAndDo(adapter.checkedTracks, new BeatUtil.MatchAction() {
						@Override
						public void action(List<TrackContent> tracks) {

							// The selection is reset before the dialog opens, so the bar is
							// already hidden while the user picks a mix.
							if (adapter.trackActionListener != null && adapter.trackListActionBar != null) {
								adapter.trackListActionBar.hide(TrackListActionBar.HideAnim.None);
								adapter.trackListActionBar.setCount(0);
								adapter.checkedTracks = null;
								adapter.trackActionListener.updateTrackStatus();
							}

							// The mix dialog takes track ids, so the ids are copied out of the
							// matched tracks in their list order.
							ArrayList<String> trackIds = new ArrayList<>();
							for (TrackContent t : tracks) {
								trackIds.add(t.getId());
							}

							try {

								// The dialog is shown through the most recently shown activity,
								// and that activity is also kept as the adapter's activity; if it
								// is null, no dialog opens.
								adapter.activity = ScreenObserver.getRecentShownActivity();

								if (adapter.activity != null) {
									SaveToMixDialogFragment.createDialog(adapter.activity.getSupportFragmentManager(), trackIds);
								}
							} catch (ClassCastException e) {
							}
						}
					});
				}
            }
        });
	}

	/**
	 * Maps each entry's type to the int view type that onCreateViewHolder switches on: header 0,
	 * trending track 1, artist 2, album 3, track 4, mix 5; a null entry or an unknown type gives
	 * -1.
	 */
	@Override
	public int getItemViewType(int position) {
		SearchPreviewCompat item = getItem(position);
		int type = -1;
		if (item != null) {
			switch (item.type) {
				case SearchPreviewCompat.Type.ALBUM:
					type = 3;
					break;
				case SearchPreviewCompat.Type.ARTIST:
					type = 2;
					break;
				case SearchPreviewCompat.Type.MIX:
					type = 5;
					break;
				case SearchPreviewCompat.Type.TRACK:
					type = 4;
					break;
				case SearchPreviewCompat.Type.TRENDING_TRACK:
					type = 1;
					break;
				case SearchPreviewCompat.Type.HEADER:
					type = 0;
					break;
				default:
					break;
			}
		}
		return type;
	}

	/**
	 * Returns null only when the list itself is null; a position past the end makes List.get
	 * throw.
	 */
	private SearchPreviewCompat getItem(int position) {
        return resultList == null ? null : resultList.get(position);
	}

	/**
	 * Inflates the layout for the view type from getItemViewType and wraps it in the matching
	 * holder; content holders also get the keyword for highlighting. A view type with no case,
	 * such as -1, returns a null holder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;

		switch (viewType) {
		    case 1:
		    	holder = new TrendingTrackItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_trending_track, parent, false));
		    	break;
			case 0:
				holder = new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_search_preview_header, parent, false));
                break;
			case 2:
				holder = new ArtistItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_artist_transparent, parent, false), keyword);
				break;
			case 3:
				holder = new AlbumItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_album_item, parent, false), keyword);
				break;
			case 4:
				holder = new TrackItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_recycler_item_view, parent, false), keyword);
				break;
			case 5:
				holder = new MixItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_mix_transparent, parent, false), keyword);
				break;
			default:
				break;
		}
		return holder;
	}

	/**
	 * Binds by the holder's class rather than by the entry type, so each branch relies on the
	 * holder created for that position's type in onCreateViewHolder.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		SearchPreviewCompat item = getItem(position);
		if (holder instanceof HeaderViewHolder) {
			final HeaderViewHolder h = (HeaderViewHolder) holder;
			// A header entry without header data hides its row instead of binding it.
			if (item != null && item.header != null) {
				final SearchHeader header = item.header;
				h.itemView.setVisibility(View.VISIBLE);
				h.txtTitle.setText(header.title);
				// The see-all link needs an intent to launch; without one it stays hidden.
				if (header.intent != null) {
					int count = header.totalCount;
					// See-all appears only when the total count is strictly above the threshold
					// for the header's type; an artist header with totalCount 3 against threshold
					// 3 hides it, while 4 shows it.
					boolean visible = count > getMinItemCountForHeaderType(header.type);
					if (visible) {

						h.txtSeeAll.setText(getSeeAllTextByHeaderList(item));
						h.txtSeeAll.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								// The adapter's activity is preferred; if it is null, the most
								// recently shown activity starts the intent, and if that is null
								// too the click does nothing.
								if (activity != null) {
									activity.startActivity(header.intent);
								} else {
									Activity recentActivity = ScreenObserver.getRecentShownActivity();
									if (recentActivity != null) {
										recentActivity.startActivity(header.intent);
									}
								}
							}
						});
						h.txtSeeAll.setVisibility(View.VISIBLE);
					} else {
						h.txtSeeAll.setVisibility(View.GONE);
					}
				} else {
					h.txtSeeAll.setVisibility(View.GONE);
				}
			} else {
				if (h.itemView != null) h.itemView.setVisibility(View.GONE);
			}
		} else if (holder instanceof TrendingTrackItemViewHolder) {
			// Trending rows open through TrackClickListener; the album art is loaded only when the
			// track has an art URI, so a recycled row can still show the previous image.
			TrendingTrackItemViewHolder h = (TrendingTrackItemViewHolder) holder;
			TrackContent data = (TrackContent) getItem(position).data;
			h.itemView.setOnClickListener(new TrackClickListener(h, data));
			if (!TextUtils.isEmpty(data.getAlbumArtUri())) {
				ImageLoader.getInstance().displayImage(data.getAlbumArtUri(), h.imgTrendingTrack);
			}
			h.txtTrendingArtist.setText(h.itemView.getContext().getString(R.string.trending_track_artist, data.getArtistName()));
			h.txtTrendingTrack.setText(String.valueOf(data.getName()));
		} else if (holder instanceof ArtistItemViewHolder) {
			ArtistItemViewHolder h = (ArtistItemViewHolder) holder;
			BaseContent data = getItem(position).data;
			// A tap on an artist row records the artist name in search history, opens the artist
			// info screen and logs the artist id for this keyword.
			BeatSearchResultViewHolder.OnClickNotifyCallback clickCallback = new BeatSearchResultViewHolder.OnClickNotifyCallback(){
                @Override
                public void onClick(BaseContent item) {
                    if (item instanceof ArtistContent) {
                        BeatPreference.addSearchHistory(activity, ((ArtistContent) item).getName());
                        ArtistInfoActivity.Companion.start(activity, ((ArtistContent) item).getArtistId());
                        sendSearchActionLog("artist", ((ArtistContent) item).getArtistId());
                    }
                }
            };
			if (data == null) {
				if (h.itemView != null) {
					h.itemView.setVisibility(View.GONE);
				}
			} else {
				ArtistContent content = (ArtistContent) data;
				h.itemView.setVisibility(View.VISIBLE);
				// Cancelling the pending load first keeps an image still loading for this holder's
				// previous item from landing after the new one.
				ImageLoader.getInstance().cancelDisplayTask(h.artistCircleImageView);
				ImageLoader.getInstance().displayImage(content.getArtistImageUrl(), h.artistCircleImageView, artistDisplayOptions);
				if (!TextUtils.isEmpty(content.getName())) {
					if (!TextUtils.isEmpty(h.keyword)) {
						// The masked color drops the alpha byte so the hex string has six digits;
						// a color 0xFF123456 becomes "#123456". highlightText returns markup, so
						// the result goes through Html.fromHtml.
						String highlighted = BeatUtil.highlightText(content.getName(), h.keyword,
								String.format("#%06X", 0xffffff & BeatApp.getInstance().getResources().getColor(R.color.white)), false);
						h.artistName.setText(Html.fromHtml(highlighted));
					} else {
						h.artistName.setText(content.getName());
					}
				}
				// The meta line shows the artist's album count as a formatted string from
				// TextUtil.getAlbumsCountString.
				h.artistMeta.setText(String.valueOf(TextUtil.getAlbumsCountString(content.getTotalAlbumsCount())));
				h.itemView.setOnClickListener(new ArtistItemClickListener(h, clickCallback, data));
			}
		} else if (holder instanceof AlbumItemViewHolder) {
			AlbumItemViewHolder h = (AlbumItemViewHolder) holder;
			BaseContent data = getItem(position).data;
			// A tap on an album row records the album name in search history, opens the album info
			// screen and logs the album id.
			BeatSearchResultViewHolder.OnClickNotifyCallback clickCallback = new BeatSearchResultViewHolder.OnClickNotifyCallback(){
                @Override
                public void onClick(BaseContent item) {
                    if (item instanceof AlbumContent) {
                        BeatPreference.addSearchHistory(activity, ((AlbumContent) item).getName());
                        AlbumInfoActivity.Companion.start(activity, ((AlbumContent) item).getAlbumId());
                        sendSearchActionLog("album", ((AlbumContent) item).getAlbumId());
                    }
                }
            };
			if (data == null) {
				if (h.itemView != null) {
					h.itemView.setVisibility(View.GONE);
				}
			} else {
				AlbumContent content = (AlbumContent) data;
				h.itemView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().cancelDisplayTask(h.albumItemImageCoverArt);
				ImageLoader.getInstance().displayImage(content.getCoverUrl(), h.albumItemImageCoverArt, albumDisplayOptions);
				if (!TextUtils.isEmpty(content.getName())) {
					h.albumItemTitle.setText(String.valueOf(TextUtils.isEmpty(content.getName()) ? "" : content.getName()));
				}
				// This step always sets the title, highlighted when a keyword is present and plain
				// otherwise, so the title text comes from here.
				if (TextUtils.isEmpty(h.keyword)) {
					h.albumItemTitle.setText(String.valueOf(content.getName()));
				} else {
					String highlighted = BeatUtil.highlightText(content.getName(), h.keyword,
							String.format("#%06X", 0xffffff & h.itemView.getContext().getResources().getColor(R.color.white)), false);
					h.albumItemTitle.setText(Html.fromHtml(highlighted));
				}
				// A null track count is shown as 0; the subtitle combines that count with the
				// release string and is parsed as HTML.
				h.albumItemSubTitle.setText(Html.fromHtml(h.itemView.getContext().getString(R.string.track_count_with_date,
						content.getTracksCount() == null ? 0 : content.getTracksCount().intValue(),
						content.getReleasedString())));
				h.itemView.setOnClickListener(new AlbumItemClickListener(h, clickCallback, data));
			}
		} else if (holder instanceof TrackItemViewHolder) {

			// The track and its holder are final because the click listeners built below capture
			// them.
			final TrackContent track = (TrackContent)item.data;
			final TrackItemViewHolder h = (TrackItemViewHolder) holder;
			BaseContent data = getItem(position).data;
			// A tap on the row's item view records the track name in search history and logs the
			// track id; it does not start playback.
			BeatSearchResultViewHolder.OnClickNotifyCallback clickCallback = new BeatSearchResultViewHolder.OnClickNotifyCallback(){
                @Override
                public void onClick(BaseContent item) {
                    if (item instanceof TrackContent) {
                        BeatPreference.addSearchHistory(activity, ((TrackContent) item).getName());
                        sendSearchActionLog("track", ((TrackContent) item).getId());
                    }
                }
            };
			if (h.itemView != null) {
				if (data != null && data instanceof TrackContent) {
					TrackContent content = (TrackContent) data;
					h.itemView.setVisibility(View.VISIBLE);
					h.itemView.setOnClickListener(new ItemClickListener(h, clickCallback, data));
					if (!TextUtils.isEmpty(h.keyword)) {
						String highlighted = BeatUtil.highlightText(content.getName(), h.keyword,
								String.format("#%06X", 0xffffff & BeatApp.getInstance().getResources().getColor(R.color.white)), false);
						h.trackTitleView.setText(Html.fromHtml(highlighted));
					} else {
						h.trackTitleView.setText(content.getName());
					}
					h.artistView.setText(content.getArtistName());
					String albumCoverUri = ImageHelper.getAlbumCoverUri(content, h.coverImageView);
					if (!TextUtils.isEmpty(albumCoverUri)) {
						ImageHelper.displayAlbumCover(albumCoverUri, h.coverImageView);
					}
					PlayStatus playStatus = BeatApp.getInstance().playStatus;
					// The row shows as playing only while playback is active and the playing id
					// equals either the track's id or its media id; otherwise it is marked not
					// playing.
					if (playStatus.isPlaying && playStatus.trackId != null) {
						h.updatePlaying(content, playStatus.trackId.equals(content.getId()) || playStatus.trackId.equals(content.getMediaId()));
					} else {
						h.updatePlaying(content, false);
					}
					h.updateStarred(content.isStarred());
					// The parental advisory mark shows only outside the global version and only
					// for tracks flagged as parental advisory.
					h.parentalAdvisoryMark.setVisibility(!BeatPreference.isGlobalVersion() && content.isParentalAdvisory() ? View.VISIBLE : View.GONE);
				} else {
					h.itemView.setVisibility(View.GONE);
				}
			}

			// The star button toggles the star for this single track and redraws it from the
			// returned track; a null result or an error leaves the button unchanged. The log is
			// sent whatever the outcome.
			View.OnClickListener starButtonClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TrackResolver.create(BeatApp.getInstance()).toggleStarTrack(track.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
						@Override
						public void onSuccess(Object result) {
							TrackContent starredTrack = (TrackContent) result;
							if (starredTrack != null) {
								h.updateStarred(starredTrack.isStarred());
							}
						}

						@Override
						public void onError(Throwable error) {
						}
					});
					sendSearchActionLog("track", track.getId());
				}
			};
			// Ticking is handled only when a listener exists; the selection list is created again
			// if a reset left it null. Removing first and adding only when nothing was removed
			// toggles the track, so it relies on TrackContent equality, and the bar's count
			// follows the list size.
			View.OnClickListener onCheckedChangeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (trackActionListener != null) {
						if (checkedTracks == null) {
							checkedTracks = new ArrayList<>();
						}
						// toggles the track's selection
						if (!checkedTracks.remove(track)) {
							checkedTracks.add(track);
						}
						trackActionListener.updateTrackActionBar(checkedTracks.size() > 0);
						trackListActionBar.setCount(checkedTracks.size());
					}
					// The check mark is redrawn from isChecked even when no listener exists and
					// the selection did not change.
					h.updateChecked(isChecked(track));
				}
			};
			// Outside the global version, a parental advisory track with no local audio plays only
			// after age verification when UserService asks for it; a cancelled dialog plays
			// nothing. The search log is sent as soon as the tap happens, whether or not the track
			// ends up playing.
			View.OnClickListener onTrackClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BeatApp.isMusicExplicitPlay = true;
					if (!BeatPreference.isGlobalVersion() && !track.hasLocalAudio() && track.isParentalAdvisory()
							&& UserService.needVerification()) {
						AdultVerifyDialog dialog = new AdultVerifyDialog() {
							@Override
							public void onSuccess() {
								playTrack(track, h);
							}

							@Override
							public void onCancel() {
							}
						};
						dialog.showDialog(activity);
					} else {
						playTrack(track, h);
					}
					sendSearchActionLog("track", track.getId());
				}
			};
			// The option button opens the track action sheet with the fixed TRACK_OPTIONS list and
			// logs the track id.
			View.OnClickListener optionViewClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TrackActionSheet.Companion.show(activity, track, null, null, TRACK_OPTIONS);
					sendSearchActionLog("track", track.getId());
				}
			};
			// The cover image and the check view share the selection toggle, while the parent
			// layout starts playback.
			h.btnStar.setOnClickListener(starButtonClickListener);
			h.checkedView.setOnClickListener(onCheckedChangeListener);
			h.coverImageView.setOnClickListener(onCheckedChangeListener);
			h.parentLayout.setOnClickListener(onTrackClickListener);
			h.optionButtonView.setOnClickListener(optionViewClickListener);
			// The check state is re-applied on every bind because recycled holders may still show
			// another track's mark.
			h.updateChecked(isChecked(track));
		} else if (holder instanceof MixItemViewHolder) {
			MixItemViewHolder h = (MixItemViewHolder) holder;
			BaseContent data = getItem(position).data;
			BeatSearchResultViewHolder.OnClickNotifyCallback clickCallback = new BeatSearchResultViewHolder.OnClickNotifyCallback(){
                @Override
                public void onClick(BaseContent item) {
                    if (item instanceof MixContent) {
                        BeatPreference.addSearchHistory(activity, ((MixContent) item).getName());
                        MixInfoActivity.Companion.start(activity, ((MixContent) item));
                    }
                }
            };
			if (h.itemView != null) {
				if (data != null && data instanceof MixContent) {
					MixContent content = (MixContent) data;
					ImageLoader.getInstance().cancelDisplayTask(h.mixCover);
					ImageLoader.getInstance().displayImage(content.getCoverUrl(), h.mixCover, albumDisplayOptions);
					if (!TextUtils.isEmpty(h.keyword)) {
						String highlighted = BeatUtil.highlightText(content.getName(), h.keyword,
								String.format("#%06X", 0xffffff & BeatApp.getInstance().getResources().getColor(R.color.white)), false);
						h.mixName.setText(Html.fromHtml(highlighted));
					} else {
						h.mixName.setText(content.getName());
					}
					h.itemView.setVisibility(View.VISIBLE);
					Spanned mixMeta = Html.fromHtml(h.itemView.getContext().getString(R.string.mix_length,
							TextUtil.getTracksCountString(content.getTracksCount())));
					h.mixMeta.setText(mixMeta);
					h.itemView.setOnClickListener(new MixItemClickListener(h, clickCallback, data));
				} else {
					h.itemView.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Counts every entry, headers included; a null list gives 0.
	 */
	@Override
	public int getItemCount() {

        return resultList == null ? 0 : resultList.size();
	}

    /**
     * Checked means the track is in the current selection by equals; a null selection means
     * nothing is checked.
     */
    public boolean isChecked(TrackContent track) {
        return checkedTracks != null && checkedTracks.contains(track);
    }

    /**
     * Hands the request built by MusicService for this keyword, content type and id to
     * BeatApp.then without a result handler.
     */
    private void sendSearchActionLog(String paramType, String id) {
        BeatApp.getInstance().then(musicService.sendSearchActionLog(keyword, paramType, id), null);
    }

	/**
	 * Although the parameter is named headerCount, callers pass the header's type; albums and
	 * tracks use a threshold of 10, artists and mixes 3, and any other type 0, so for those the
	 * link shows for any count above zero.
	 */
	private int getMinItemCountForHeaderType(int headerCount) {
		switch (headerCount) {
			case SearchPreviewCompat.Type.ALBUM:
				return 10;
			case SearchPreviewCompat.Type.ARTIST:
				return 3;
			case SearchPreviewCompat.Type.MIX:
				return 3;
			case SearchPreviewCompat.Type.TRACK:
				return 10;
			default:
				return 0;
		}
	}

	/**
	 * Returns empty text unless the entry is a header entry with header data; track and artist
	 * totals go through the locale's number format (12345 becomes 12,345 in an English locale),
	 * while album and mix totals pass the raw int to the string resource.
	 */
	private String getSeeAllTextByHeaderList(SearchPreviewCompat item) {
		if (item.header == null || item.type != SearchPreviewCompat.Type.HEADER) return "";
		Resources resource = BeatApp.getInstance().getResources();
		switch (item.header.type) {
		case SearchPreviewCompat.Type.TRACK:
			return resource.getString(R.string.view_more_songs, NumberFormat.getNumberInstance().format(item.header.totalCount));
			case SearchPreviewCompat.Type.ALBUM:
				return resource.getString(R.string.view_more_albums, item.header.totalCount);
			case SearchPreviewCompat.Type.ARTIST:
				return resource.getString(R.string.view_more_artists, NumberFormat.getNumberInstance().format(item.header.totalCount));
			case SearchPreviewCompat.Type.MIX:
				return resource.getString(R.string.view_more_mixes, item.header.totalCount);
		default:
			return "";
		}
	}

	/**
	 * Holds the title and see-all text views of a section header row, looked up once from the
	 * inflated header layout.
	 */
	final class HeaderViewHolder extends RecyclerView.ViewHolder {

		TextView txtTitle;
		TextView txtSeeAll;

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public HeaderViewHolder(View itemView) {
			super(itemView);
			this.txtTitle = (TextView) itemView.findViewById(R.id.list_header_title);
			this.txtSeeAll = (TextView) itemView.findViewById(R.id.see_all_contents_txt);
		}

	}

    /**
     * Resets playback state before starting this track: it posts a PlayerControlEvent, asks the
     * listener to refresh track rows and marks this row as not playing. A track that is available
     * or has local audio is wrapped in a play context keyed by its id and playable id and
     * requested through the event bus, then marked playing; any other track only shows an error
     * toast.
     */
    public void playTrack(TrackContent track, TrackItemViewHolder h) {
        EventBus.getDefault().post(new Events.PlayerControlEvent(0));
        if (trackActionListener != null) {
            trackActionListener.updateTrackStatus();
        }
        h.updatePlaying(track, false);
        if (track.isAvailable() || track.hasLocalAudio()) {
            RemotePlayableTrack remotePlayableTrack = new RemotePlayableTrack(track);
            RemoteTrackPlayContext playContext = new RemoteTrackPlayContext(track.getId(), remotePlayableTrack.getPlayableId());
            EventBus.getDefault().post(new Events.RequestPlayEvent(playContext));
            h.updatePlaying(track, true);
        } else {
            BeatToast.showError(R.string.playback_error_service_not_available);
        }
    }

    /**
     * Callbacks from the adapter to its host: refresh track rows after playback or selection
     * resets, take tracks updated by starring, and show or hide the action bar as the selection
     * becomes non-empty or empty.
     */
    public interface PreviewTrackActionListener {
        void updateTrackStatus();
        void updateTracks(List<TrackContent> trackItems);
        void updateTrackActionBar(boolean active);
    }


}
