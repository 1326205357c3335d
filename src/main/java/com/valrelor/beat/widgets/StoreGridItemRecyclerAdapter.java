/*
 * Supplies the cells of a RecyclerView grid from the entities of a StoreSection, followed by one
 * extra empty cell at the end. Any entity that is not a Track is treated as an Album.
 * onBindViewHolder fills in the image and text for each cell and wires its listeners. The info
 * click opens that entity's info screen. The play click also opens the info screen when the
 * section has no radio channel id; otherwise it starts radio playback through playSongOnRadio. For
 * albums, the album's tracks are fetched first and one of them is chosen. A gesture detector
 * records long presses in the holder's longPressed flag, which the click handlers read so that the
 * press animation is not played twice.
 */
package com.valrelor.beat.widgets;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.BeatModel;
import com.valrelor.beat.api.model.StoreSection;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.AnimUtil.SimpleAnimatorListener;
import com.valrelor.beat.widgets.viewholder.SectionGridItemViewHolder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

@SuppressWarnings("deprecation")
public final class StoreGridItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * May be null. In that case intents are started from the application with
	 * FLAG_ACTIVITY_NEW_TASK. It is also passed to MusicService and to the GestureDetector.
	 */
	final BeatActivity activity;
	/**
	 * Read when a click happens, not at bind time, so the radio channel id check uses whatever
	 * section is held when the user taps.
	 */
	StoreSection section;
	
	/**
	 * Built once per adapter and shared by every image load.
	 */
	private final DisplayImageOptions options;
	/**
	 * May be null. playSongOnRadio then always sends a request, because there is no in-progress
	 * check to make.
	 */
	private final RadioHelper.RadioPlayRequestCallback callback;
	
	public StoreGridItemRecyclerAdapter(StoreSection section, BeatActivity activity, RadioHelper.RadioPlayRequestCallback callback) {
		this.activity = activity;
		this.section = section;
		this.options = BeatApp.getInstance().getDefaultStoreGridItemOption().build();
		this.callback = callback;
	}

	/**
	 * A null section or a null entity list counts as zero items, so the grid shows only the
	 * trailing empty cell.
	 */
	private int getRealItemCount() {
		return section == null || section.getEntities() == null ? 0 : section.getEntities().size();
	}
	
    // 2: grid item, 4: trailing empty item
    @Override
    public int getItemViewType(int position) {
        // Example with 3 entities: positions 0 to 2 get type 2 and position 3 gets type 4.
        if (getRealItemCount() > position) {
        	return 2;
        } else {
        	return 4;
        }
    }
    
    @Override 
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v;
        switch (type) {
        case 2:
	        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.beat_store_section_grid_item, viewGroup, false);
        	break;
        case 4:
        default:
	        // Any unknown type also gets the empty layout.
	        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.beat_store_section_empty_item, viewGroup, false);
        	break;
        }
        // Both layouts are wrapped in the same holder class, so the cast in onBindViewHolder also
        // holds for the trailing cell.
        return new SectionGridItemViewHolder(v);
    }
    
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final SectionGridItemViewHolder sectionHolder = (SectionGridItemViewHolder) holder;
		// The trailing empty cell has no entity and needs no binding.
		if (position >= getRealItemCount()) {
			return;
		}
		final BeatModel entity = section.getEntities().get(position);
        // New animators are made on each bind. Together they shrink the image to 90% and restore
        // it, taking 100 ms each way, 200 ms in all.
        final AnimatorSet inAnim = new AnimatorSet();

    	inAnim.playTogether(
                ObjectAnimator.ofFloat(sectionHolder.imageView, "scaleX", 1f, 0.9f),
                ObjectAnimator.ofFloat(sectionHolder.imageView, "scaleY", 1f, 0.9f)
        );

        final AnimatorSet outAnim = new AnimatorSet();
        outAnim.playTogether(
                ObjectAnimator.ofFloat(sectionHolder.imageView, "scaleX", 0.9f, 1f),
                ObjectAnimator.ofFloat(sectionHolder.imageView, "scaleY", 0.9f, 1f)
        );
        inAnim.setDuration(100);
        outAnim.setDuration(100);

        // scale back up once the press-down animation has finished
        inAnim.addListener(new SimpleAnimatorListener() {
        	@Override
			public void onAnimationEnd(Animator animation) {
        		outAnim.start();
        	}        	
        });
        if (entity instanceof Track) {
        	final Track track = (Track) entity;
        	if (track != null) {
				sectionHolder.setOnPlayRadioClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no radio channel, the play button behaves like the info click.
						if (section.getRadioChannelId() == null) {
							Intent intent = TrackInfoActivity.Companion.createIntent(v.getContext(), track.getId());
							// Without an activity, the intent is started from the application
							// context, and that requires a new task flag.
							if(activity == null) {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								BeatApp.getInstance().startActivity(intent);
							} else {
								activity.startActivity(intent);
							}
						} else {
							playSongOnRadio(track.getId());
						}
					}
				});
				sectionHolder.setOnOpenInfoClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If a long press already ran the animation, the flag is only consumed
						// here, so the next plain tap animates again.
						if (sectionHolder.longPressed) {
							sectionHolder.longPressed = false;
						} else {
							if (inAnim != null) {
								inAnim.start();
							}
						}
						Intent intent = TrackInfoActivity.Companion.createIntent(v.getContext(), track.getId());
						if(activity == null) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							BeatApp.getInstance().startActivity(intent);
						} else {
							activity.startActivity(intent);
						}
					}
				});
				// Stops a load that is still pending for a recycled view, so an earlier entity's
				// art cannot land on this cell.
				ImageLoader.getInstance().cancelDisplayTask(sectionHolder.imageView);
				ImageLoader.getInstance().displayImage(track.getAlbumArtUrl(), sectionHolder.imageView, this.options);
				sectionHolder.txtTitle.setText(track.getName());
				// The advisory icon is set only when the build is not the global version. Passing
				// 0 removes any drawable.
				if (!BeatPreference.isGlobalVersion()) {
					sectionHolder.txtTitle.setCompoundDrawablesWithIntrinsicBounds(track.isParentalAdvisory() ? R.drawable.icon_19_36 : 0, 0, 0, 0);	
				}				
				sectionHolder.txtSubTitle.setText(track.getCoverArtistNamesArray());
        	}
        } else {
            final Album album = (Album) entity;
        	if (album != null) {
				sectionHolder.setOnPlayRadioClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (section.getRadioChannelId() == null) {
							Intent intent = AlbumInfoActivity.Companion.createIntent(v.getContext(), album.getId());
							if(activity == null) {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								BeatApp.getInstance().startActivity(intent);
							} else {
								activity.startActivity(intent);
							}
						} else {
							// An album with an empty id skips playback without any message.
							if (!TextUtils.isEmpty(album.getId())) {
								// The request result reaches onSuccess as an Object and is cast to
								// a list of tracks.
								BeatApp.getInstance().then(
										new MusicService(activity).getAlbumTracks(album.getId()),
										new CompleteCallback() {
					        				@Override
					        				@SuppressWarnings("unchecked")
					        				protected void onSuccess(Object data) {
					        					List<Track> trackInAlbum = (List<Track>)data;
					        					if (trackInAlbum != null && trackInAlbum.size() > 0) {
					        						// prefer the album's title track, otherwise the first one
						        					Track trackToPlay = null;
						        					for (Track t : trackInAlbum) {
					        							if (t.isTitleTrack()) {
					        								trackToPlay = t;
					        								break;
					        							}
					        						}
						        					// Example: for tracks [A, B (title), C], B is
						        					// played. If none is a title track, A is played.
						        					if(trackToPlay == null) {
						        						trackToPlay = trackInAlbum.get(0);
						        					}
						        					
													playSongOnRadio(trackToPlay.getId());
					        					} else {
					        						// An empty or null track list only logs an error;
					        						// nothing plays.
					        						Log.e("StoreGridItemAdapter", album.getName() + " has no track");
					        					}
					        				}});
							
								}
							}
						}
				});
				sectionHolder.setOnOpenInfoClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (sectionHolder.longPressed) {
							sectionHolder.longPressed = false;
						} else {
							if (inAnim != null) {
								inAnim.start();
							}
						}
						Intent intent = AlbumInfoActivity.Companion.createIntent(v.getContext(), album.getId());
						if (activity == null) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							BeatApp.getInstance().startActivity(intent);
						} else {
							activity.startActivity(intent);
						}
					}
				});
				ImageLoader.getInstance().cancelDisplayTask(sectionHolder.imageView);
				ImageLoader.getInstance().displayImage(album.getAlbumArtUrl(), sectionHolder.imageView, this.options);
				sectionHolder.txtTitle.setText(album.getName());
				if (!BeatPreference.isGlobalVersion()) {
					// Clears an advisory icon left over from a track that used this recycled cell.
					sectionHolder.txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				sectionHolder.txtSubTitle.setText(album.getCoverArtistString());
        	}
        }
        
        // A fresh detector is made on each bind. It only watches touches and drives the long-press
        // flag and animation.
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Returns true only when it consumes a pending long-press flag.
				boolean b = false;
				if(sectionHolder.longPressed) {
					sectionHolder.longPressed = false;
					b = true;
				}
				return b;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Sets the flag that the info click listener and onSingleTapUp check, so the
				// animation already started here is not started again.
				sectionHolder.longPressed = true;
				inAnim.start();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}
		});

		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the views' own click listeners
				// still fire.
				gestureDetector.onTouchEvent(event);
				return false;
			}
		};
		// The image and the clickable area share one listener, so touches on either one feed the
		// same detector and flag.
		sectionHolder.imageView.setOnTouchListener(touchListener);
		sectionHolder.clickableArea.setOnTouchListener(touchListener);
	}
	
	public void playSongOnRadio(String trackId) {
		// The request is skipped while the callback reports one is already in progress, which
		// avoids overlapping play requests.
		if (callback == null || !callback.isOnRequest()) {
			RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(
					section.getRadioChannelId(),
					trackId,
					-1, null, true, null, true, false), true, callback);
		}
	}
	
	// one extra trailing empty item
	@Override
	public int getItemCount() {
		// Always one more than the entity count. For example, an empty or null section yields 1.
		return getRealItemCount() + 1;
	}
}
