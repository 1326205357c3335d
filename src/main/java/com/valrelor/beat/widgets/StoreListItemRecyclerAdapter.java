/*
 * Turns a store section's entities into RecyclerView rows for tracks, albums and artists, plus ad
 * rows and one trailing empty row. The constructor wraps each entity in a StoreListItemCompat
 * carrying its 1-based rank. getItemViewType maps those wrappers to view types, onCreateViewHolder
 * builds the matching holder, and onBindViewHolder fills it and wires its clicks. compatItems is
 * the shared row list: binding, view-type lookup, the item count and the ad-clear listener all
 * read it, and that listener also removes from it. Play clicks either open the entity's info
 * screen or, when the section has a radio channel, go through playSongOnRadio to start radio
 * playback.
 */
package com.valrelor.beat.widgets;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.activities.musicinfo.ArtistInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.api.model.BeatModel;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.StoreSection;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.action.TrackActionSheet;
import com.valrelor.beat.helpers.AdvertisingHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.providers.TrackProvider;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.widgets.viewholder.SectionListAdItemViewHolder;
import com.valrelor.beat.widgets.viewholder.SectionListItemViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class StoreListItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows in display order; every position below its size is a real row, and the position equal
     * to its size is the trailing empty row.
     */
    public List<StoreListItemCompat> compatItems;
    StoreSection section;
    /**
     * Built once per adapter from the app's default store grid image options and reused for every
     * image load.
     */
    private final DisplayImageOptions options;
    final BeatActivity activity;
    /**
     * Passed unchanged to every TrackActionSheet this adapter opens.
     */
    final int[] trackOptions = {10, 20, 30, 40, 90};
    /**
     * May be null; playSongOnRadio then plays without checking for a pending request.
     */
    private final RadioHelper.RadioPlayRequestCallback callback;

    public StoreListItemRecyclerAdapter(StoreSection section, BeatActivity activity, RadioHelper.RadioPlayRequestCallback callback) {
        this.activity = activity;
        this.section = section;
        this.options = BeatApp.getInstance().getDefaultStoreGridItemOption().build();
        this.callback = callback;

        compatItems = new ArrayList<>();

        // A null section or entity list leaves compatItems empty, so only the trailing empty row
        // is shown.
        if (this.section != null && this.section.getEntities() != null) {
            List<? extends BeatModel> entities = this.section.getEntities();
            for (BeatModel entity : entities) {
                // The order is one more than indexOf, which finds the first equal entity; for
                // entities [a, b, c] the orders are 1, 2, 3.
                compatItems.add(new StoreListItemCompat(entity, entities.indexOf(entity) + 1));
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // view types: 1 = store item, 3 = ad, anything else = trailing empty item
        switch (viewType) {
            case 1: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.beat_store_section_list_item, parent, false);
                return new SectionListItemViewHolder(itemView);
            }
            case 3: {
                // Ad rows get a view built in code rather than inflated; the holder keeps it as
                // itemView, and binding later casts it back to TrackDisplayAdWidget.
                TrackDisplayAdWidget adView = new TrackDisplayAdWidget(parent.getContext(), TrackDisplayAdWidget.Style.NormalBigStyle);
                return new SectionListAdItemViewHolder(adView);
            }
            default: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.beat_store_section_empty_item, parent, false);
                return new SectionListItemViewHolder(itemView);
            }
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The trailing empty row has no data to bind.
        if (i >= getRealItemCount()) return;

        StoreListItemCompat compatItem = compatItems.get(i);
        // Item rows and ad rows use different holder classes; the casts below rely on
        // getItemViewType having created the matching one for this position.
        if (compatItem.type == StoreListItemCompat.TYPE_ITEM) {
            final BeatModel item = compatItem.entity;
            final SectionListItemViewHolder viewHolder = (SectionListItemViewHolder) holder;

            viewHolder.txtOrder.setVisibility(View.VISIBLE);
            viewHolder.txtOrder.setText(String.valueOf(compatItem.order));
            // Set on every item row but only does work for tracks; albums keep it as a no-op, and
            // artist rows replace it with null further down.
            viewHolder.btnOptionMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!(item instanceof Track)) return;
                    TrackContent track = null;
                    // Prefers the locally stored TrackContent; a failed or empty lookup falls back
                    // to one built from the API track.
                    try {
                        track = TrackProvider.i(activity).getTrackByTrackId(((Track) item).getId());
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                    TrackActionSheet.Companion.show(activity, track != null ? track : new TrackContent((Track) item), null, null, trackOptions);
                }
            });

            if (item instanceof Track) {
                final Track trackItem = (Track) item;
                if (trackItem != null) {
                    viewHolder.btnTrackStar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Errors are ignored, so the star keeps its previous state when
                            // toggling fails.
                            TrackResolver.i(activity).toggleStarTrack(trackItem.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override
                                public void onSuccess(Object result) {
                                    TrackContent track = (TrackContent) result;
                                    viewHolder.updateStarButton(track != null && track.isStarred());
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            });
                        }
                    });

                    // Loads the stored star state asynchronously; by the time it returns, the
                    // holder may have been recycled for another row.
                    TrackResolver.i(activity).getTrackByTrackId(((Track) item).getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            int pos = viewHolder.getAdapterPosition();
                            // Drops the result unless the holder is still bound to this same
                            // entity, so a late answer cannot set another row's star.
                            if (pos == RecyclerView.NO_POSITION || pos >= getRealItemCount() || compatItems.get(pos).entity != item) return;
                            TrackContent track = (TrackContent) result;
                            viewHolder.updateStarButton(track != null && track.isStarred());
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });

                    viewHolder.setOnPlayRadioClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a radio channel the row opens the track info screen; with
                            // one, it plays the track on that channel.
                            if (section.getRadioChannelId() == null) {
                                Intent intent = TrackInfoActivity.Companion.createIntent(v.getContext(), trackItem.getId());
                                // Starting an activity from the application context needs
                                // FLAG_ACTIVITY_NEW_TASK.
                                if (activity == null) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    BeatApp.getInstance().startActivity(intent);
                                } else {
                                    activity.startActivity(intent);
                                }
                            } else {
                                playSongOnRadio(trackItem.getId());
                            }
                        }
                    });

                    // Cancels any load still running for a recycled view, so the previous row's
                    // art cannot arrive after the new one.
                    ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
                    ImageLoader.getInstance().displayImage(trackItem.getAlbumArtUrl(), viewHolder.imageView, options);
                    viewHolder.txtTitle.setText(trackItem.getName());
                    // Shows the parental-advisory icon left of the title only outside the global
                    // version; a resource id of 0 means no icon.
                    if (!BeatPreference.isGlobalVersion()) {
                        viewHolder.txtTitle.setCompoundDrawablesWithIntrinsicBounds(trackItem.isParentalAdvisory() ? R.drawable.icon_19_36 : 0, 0, 0, 0);
                    }
                    viewHolder.txtSubTitle.setText(trackItem.getCoverArtistNamesArray());
                }
            } else if (item instanceof Album) {
                final Album albumItem = (Album) item;
                if (albumItem != null) {
                    // The holder may have been bound to a track before, so the star listener and
                    // the title icon are cleared.
                    viewHolder.btnTrackStar.setOnClickListener(null);
                    viewHolder.txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    viewHolder.setOnPlayRadioClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (section.getRadioChannelId() == null) {
                                Intent intent = AlbumInfoActivity.Companion.createIntent(v.getContext(), albumItem.getId());
                                if (activity == null) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    BeatApp.getInstance().startActivity(intent);
                                } else {
                                    activity.startActivity(intent);
                                }
                            } else {
                                // An empty album id skips the request, and nothing plays.
                                if (!TextUtils.isEmpty(albumItem.getId())) {
                                    MusicService musicService = new MusicService(activity);

                                    // Radio play needs a track id, so the album's tracks are
                                    // fetched first and one of them is picked.
                                    BeatApp.getInstance().then(musicService.getAlbumTracks(albumItem.getId()), new CompleteCallback() {
                                        @Override
                                        protected void onSuccess(Object result) {
                                            List<Track> trackList = (List<Track>) result;
                                            if (trackList != null && trackList.size() > 0) {
                                                Track theTrack = null;
                                                // Picks the first title track, else the first track:
                                                // [t1, t2 (title), t3] gives t2, and a list with no
                                                // title track gives t1.
                                                for (Track track : trackList) {
                                                    if (track.isTitleTrack()) {
                                                        theTrack = track;
                                                        break;
                                                    }
                                                }

                                                if (theTrack == null) {
                                                    theTrack = trackList.get(0);
                                                }
                                                playSongOnRadio(theTrack.getId());
                                            } else {
                                                Log.e("StoreListItemRecyclerAdapter", albumItem.getName() + " has no track");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });

                    ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
                    ImageLoader.getInstance().displayImage(albumItem.getAlbumArtUrl(), viewHolder.imageView, options);
                    viewHolder.txtTitle.setText(albumItem.getName());
                    viewHolder.txtSubTitle.setText(albumItem.getCoverArtistString());
                }
            } else {
                // Every entity that is neither a Track nor an Album is treated as an Artist.
                final Artist artistItem = (Artist) item;
                if (artistItem != null) {
                    viewHolder.setOnPlayRadioClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArtistInfoActivity.Companion.start(v.getContext(), artistItem.getId());
                        }
                    });

                    // Artist rows hide the subtitle and the star button, and turn the option
                    // button into an arrow with no click action.
                    viewHolder.txtSubTitle.setVisibility(View.GONE);
                    viewHolder.btnTrackStar.setVisibility(View.GONE);
                    viewHolder.btnOptionMenu.setImageResource(R.drawable.icon_arrow_g);
                    viewHolder.btnOptionMenu.setOnClickListener(null);
                    viewHolder.imageView.setRadius(-1);
                    ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
                    ImageLoader.getInstance().displayImage(artistItem.getArtistImageUrl(), viewHolder.imageView, options);
                    viewHolder.txtTitle.setText(artistItem.getName());
                }
            }
        } else {
            // Ad rows are bound from compatItem.ad; their entity field is unused.
            final SectionListAdItemViewHolder viewHolder = (SectionListAdItemViewHolder) holder;
            final RadioAd ad = compatItem.ad;
            AdvertisingHelper.OnClearAdListener clearAdListener = new AdvertisingHelper.OnClearAdListener() {
                @Override
                public void onClear(Map<String, Object> campaignInfo) {
                    // Removes only the first ad row with this ad's id, then redraws the whole list
                    // because every later position shifts.
                    for (Iterator<StoreListItemCompat> iter = compatItems.iterator(); iter.hasNext(); ) {
                        StoreListItemCompat compatItem = iter.next();
                        if (compatItem.type == StoreListItemCompat.TYPE_AD && compatItem.ad.getId().equals(ad.getId())) {
                            iter.remove();
                            break;
                        }
                    }
                    notifyDataSetChanged();
                }
            };

            // adSet keeps a holder from having its ad set twice; a null ad leaves the widget
            // untouched.
            if (ad != null && !viewHolder.adSet) {
                viewHolder.adSet = true;
                final TrackDisplayAdWidget adView = (TrackDisplayAdWidget) viewHolder.itemView;
                adView.setDisplayAd(ad, clearAdListener);
            }
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Positions past the row list, which is only the trailing row, get type 4, and
        // onCreateViewHolder sends that to its default empty layout.
        if (getRealItemCount() > position) {
            StoreListItemCompat compatItem = compatItems.get(position);
            return compatItem.type == StoreListItemCompat.TYPE_ITEM ? 1 : 3;
        }
        return 4;
    }

    /**
     * Wraps either a catalog entity with its rank or an ad; type tells which field is set, and ad
     * rows keep an order of 0.
     */
    public final class StoreListItemCompat {
        static final int TYPE_ITEM = 0;
        static final int TYPE_AD = 1;
        BeatModel entity;
        RadioAd ad;
        int order;
        int type;

        public StoreListItemCompat(BeatModel entity, int order) {
            this.entity = entity;
            this.order = order;
            this.type = TYPE_ITEM;
        }

        public StoreListItemCompat(RadioAd ad) {
            this.ad = ad;
            this.type = TYPE_AD;
        }
    }

    /**
     * Precondition: the section has a radio channel id, since it is unboxed into an int; both
     * callers check for null first.
     */
    public final void playSongOnRadio(String trackId) {
        // Skips the request while the callback reports one already in progress, so repeated taps
        // do not start several plays.
        if (!(callback != null && callback.isOnRequest())) {
            int radioChannelId = section.getRadioChannelId();
            RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(radioChannelId, trackId, -1, null, true, null, true, false), true, callback);
        }
    }

    /**
     * Counts real rows only, without the trailing empty one.
     */
    private int getRealItemCount() {
        return compatItems.size();
    }

    @Override
    public final int getItemCount() {
        // Adds one row for the trailing empty item: 5 entities give 6 rows, and position 5 is the
        // empty one.
        return getRealItemCount() + 1;
    }


}
