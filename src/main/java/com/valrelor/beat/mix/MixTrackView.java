/*
 * Shows one track of a mix as a square page and keeps its play state in step with the player
 * service. setMixTrack stores the mix, its track entries, the playable ids and this page's
 * position, then runs update and checkActive. update looks the track up asynchronously and, in the
 * callback, wires the cover, star, review, add-to-mix, play and menu controls. checkActive and
 * onEventMainThread both ask the player for its current playable and mark this page as playing
 * when the track ids match. update reads the list at index, so setMixTrack must come first.
 */
package com.valrelor.beat.mix;

import android.content.Context;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.activities.musicinfo.LyricsActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.widgets.AbstractTrackPageView;
import com.valrelor.beat.widgets.StarButton;

import java.util.List;

public class MixTrackView extends AbstractTrackPageView {
	MixContent mix;
	List<MixTrackContent> mixTracks;
	List<String> playableIds;
	/**
	 * Stays -1 until setMixTrack runs, so update must not be called before that or
	 * mixTracks.get(index) fails.
	 */
	int index = -1;
	/**
	 * Set synchronously at the start of update, so checkActive can compare keys before the track
	 * lookup returns.
	 */
	private MixTrackContent mixTrack;

	public MixTrackView(Context context) {
		this(context, null);
	}

	public MixTrackView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MixTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always a square of the configured item size
		int radioItemSize = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE");
		// Parent constraints are replaced, so with a configured size of 300 the view is always
		// measured 300 by 300.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(radioItemSize, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(radioItemSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The lists are stored by reference and read later inside callbacks, so changes made to them
	 * by the caller show up in later searches and play contexts.
	 */
	public void setMixTrack(MixContent mix, List<MixTrackContent> mixTracks, List<String> playableIds, int index) {
		this.mix = mix;
		this.mixTracks = mixTracks;
		this.playableIds = playableIds;
		this.index = index;

		update();
		checkActive();
	}

	@Override
	public final void update() {
		mixTrack = mixTracks.get(index);
		// All control wiring happens in the success callback; on error nothing is set, so the
		// controls keep whatever state and listeners they had before.
		TrackResolver.create(getContext()).getTrackByTrackId(mixTrack.getKey(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
			@Override
			public final void onSuccess(Object data) {
				final TrackContent receivedTrackContent = (TrackContent) data;
				// Stored in the inherited field so that the click handlers and onEventMainThread
				// read the most recently loaded track.
				MixTrackView.this.track = receivedTrackContent;

				imgCoverArt.setCoverUrl(receivedTrackContent.getAlbumArtUri());

				btnStar.setTrackContentAndCallback(receivedTrackContent, new StarButton.OnStarStateChangeCallback() {
					@Override
					public void onStarStateChanged(TrackContent trackContent) {
						updateCount(trackContent);
					}
				});

				btnReview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (MixTrackView.this.track != null)
						{
							TrackInfoActivity.Companion.start(v.getContext(), MixTrackView.this.track.getId(), true);
						}
					}
				});
				
				btnAddToMix.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (MixTrackView.this.track != null)
						{
							SaveToMixDialogFragment.createDialog(
                                ((FragmentActivity) getContext()).getSupportFragmentManager(),
									MixTrackView.this.track);
						}
					}
				});

				// The start point is set below: a list position when shuffle is off, or the track
				// id when shuffle is on.
				MixPlayContext mixPlayContext = new MixPlayContext(mix, playableIds, index);

				if (!Mix.isPlayShuffleEnabled(mix.getId())){
					// Position of the loaded track within the mix
					String trackId = MixTrackView.this.track.getId();
					int trackIndex = -1;
					if (mixTracks != null) {
						// Fast path: trust index when its entry already has the loaded id.
						// Otherwise scan from 0; for example, with index 3 holding another key and
						// the id at position 5, trackIndex becomes 5.
						if (index >= 0 && index < mixTracks.size() && mixTracks.get(index).getKey().equals(trackId)) {
							trackIndex = index;
						}
						for (int i = 0; trackIndex == -1 && i < mixTracks.size(); i++) {
							if (mixTracks.get(i).getKey().equals(trackId)) {
								trackIndex = i;
								break;
							}
						}
					}
					// If the track is not in the list, the method returns here, so the play
					// button, the advisory mark, the podcast controls and the menu listener are
					// left unset for this page.
					if (trackIndex == -1){
						return;
					}
					mixPlayContext.setStartsWith(trackIndex);
				}else{
					mixPlayContext.setStartsWithTrackId(MixTrackView.this.track.getId());
				}

				btnPlay.setUpdateByTrack(MixTrackView.this.track.getId(), true);
				btnPlay.setPlayContext(mixPlayContext, true, MixTrackView.this.track.isParentalAdvisory());

				// The mark is shown only for flagged tracks, and never when the app runs as the
				// global version.
				trackMarkParentalAdvisory.setVisibility(MixTrackView.this.track != null && !BeatPreference.isGlobalVersion() && MixTrackView.this.track.isParentalAdvisory() ? VISIBLE : GONE);

				// Podcasts show the seek buttons and hide the other controls; other tracks get the
				// opposite.
				if (MixTrackView.this.track.isPodcast()){
					seekFoward.setVisibility(VISIBLE);
					seekBackward.setVisibility(VISIBLE);
					btnAddToMix.setVisibility(GONE);
					btnReviewWrapper.setVisibility(GONE);
					btnStarWrapper.setVisibility(GONE);
				} else {
					seekFoward.setVisibility(GONE);
					seekBackward.setVisibility(GONE);
					btnAddToMix.setVisibility(VISIBLE);
					btnReviewWrapper.setVisibility(VISIBLE);
					btnStarWrapper.setVisibility(VISIBLE);
				}
				
				btnMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the track field at click time, so it opens lyrics for whichever
						// track was loaded last.
						LyricsActivity.Companion.start(v.getContext(), track);
					}
				});
			}

			@Override
			public final void onError(Throwable throwable) {

			}
		});
	}

	@Override
	public final void checkActive(){
		// setPlaying is called only when the player's context is a MixPlayContext with a context
		// id for this same mix and the player is playing. In every other case the page keeps its
		// previous playing state.
		BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
			@Override
			public void onConnected(IBeatPlayerService playerService) {
				try {
					IBeatPlayContext ctx = playerService.getPlayContext();
					if (ctx != null && (ctx instanceof MixPlayContext) &&
							((MixPlayContext) ctx).getContextId() != null) {
						if (((MixPlayContext) ctx).mix.getId().equals(mix.getId()) &&
								playerService.isPlaying()) {
							((MixPlayContext) ctx).getCurrentPlayable(new IBeatPlayContext.PlayableResultCallback() {
								@Override
								public void onResult(IBeatPlayable iBeatPlayable) {
									// Compares against mixTrack's key instead of the loaded track,
									// so this check works even before the lookup in update
									// finishes.
									boolean isUpdate = iBeatPlayable != null && iBeatPlayable.getTrackId() != null &&
											mixTrack != null && mixTrack.getKey() != null &&
											iBeatPlayable.getTrackId().equals(mixTrack.getKey());
									setPlaying(isUpdate);
								}

								@Override
								public void onError(Throwable throwable) {

								}
							});
						}
					}
				} catch (RemoteException e) {
					// A failed service call only logs; the playing state is left unchanged.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Handles play-state events on the main thread. Unlike checkActive, it compares the playable's
	 * track id with the loaded track id, so it does nothing until the lookup has filled in the track.
	 */
	public void onEventMainThread(Events.PlayStateChangeEvent event) {
		// Events without a play context are ignored, so they never change the page's state.
		if (event == null || event.getPlayContext() == null){
			return;
		}

		BeatApp.getInstance().then(PlayerServiceHelper.getCurrentPlayable(),new CompleteCallback<IBeatPlayable>(){

			@Override
			protected void onSuccess(IBeatPlayable iBeatPlayable) {
				if (iBeatPlayable == null || iBeatPlayable.getTrackId() == null || track == null){
					return;
				}
				boolean isUpdate = iBeatPlayable.getTrackId().equals(track.getId());
				setPlaying(isUpdate);
			}
		});

	}
}
