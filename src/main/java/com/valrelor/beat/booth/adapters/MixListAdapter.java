/*
 * Feeds a booth screen's list with two sections of mixes, the ones the owner made and the ones the
 * owner favorited, each under its own header row. loadMore fetches both lists at once on a
 * background thread, waits for both callbacks, then replaces the section lists on the UI thread
 * and reports that the end has been reached. getCount, getItem and getItemViewType all walk the
 * same row layout: a created-mixes header that is always present, then the created mixes, then a
 * favorites header and its mixes only when favorites exist. getView turns those row types into
 * header or mix views, and tapping a mix opens it together with the full combined list.
 */
package com.valrelor.beat.booth.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Booth Mix of mine / of others for listing over Cover flow style
 */
public final class MixListAdapter extends AbstractListAdapter {

    /**
     * Section contents, replaced wholesale by each load rather than appended; the row-mapping
     * methods read their sizes on every call, so changes are made on the UI thread and followed by
     * notifyDataSetChanged.
     */
    List<MixContent> mixesCreated = new ArrayList<>();
    List<MixContent> mixesFavorite = new ArrayList<>();
    /**
     * Set while a fetch is in flight so repeated loadMore calls don't start overlapping fetches;
     * cleared in onPostExecute.
     */
    boolean loading;
    /**
     * Chooses which resolver call loads created mixes, which header strings are shown and whether
     * the make-mix button appears.
     */
    final boolean boothForLoginUser;
    /**
     * Optional callback fired after every load finishes, whether or not the fetches succeeded.
     */
    public OnMixLoadedListener listener;

    public MixListAdapter(Context context, UserContent owner) {
        
        super(context, owner);
        // True only when the logged-in user, the owner and the owner's id are all non-null and the
        // two user ids are equal; any missing piece means a booth of someone else.
        boothForLoginUser = currentUser != null && owner != null && owner.getUserId() != null && owner.getUserId().equals(currentUser.getUserId()); 
    }

    @Override
    public void init() {
        
        super.init();
        // Starts the first fetch as soon as the base setup is done.
        loadMore();
    }

    @Override
    public boolean hasMore() {
        
        // Reports more to load only while both section lists are still empty; once a load has
        // filled either list this returns false.
        return mixesCreated.isEmpty() && mixesFavorite.isEmpty();
    }

    @Override
    public void loadMore() {
        
        if (loading == false) {
            loading = true;

            new AsyncTask<Void, Void, Void>() {
                List<MixContent> madeMixes;
                List<MixContent> favoriteMixes;

                @Override
                protected Void doInBackground(Void... params) {

                    // Counts down once per request, on success or error, so the await below
                    // returns when both replies are in; the 10-second timeout caps the wait if one
                    // never answers.
                    final CountDownLatch waiter = new CountDownLatch(2);

                    BaseResolver.AlbumListWithTotalCountResultHandler listResultHandler = new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            madeMixes = (List<MixContent>) result;
                            waiter.countDown();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e("MixListAdapter", "Error on MixResolver#getBoothMixes", throwable);
                            waiter.countDown();
                        }
                    };

                    // The owner's own booth uses the logged-in user's mix query; any other booth
                    // queries by the owner's id.
                    if (boothForLoginUser) {
                        MixResolver.i(context).getMyMixes(true, true, listResultHandler);
                    } else {
                        MixResolver.i(context).getBoothMixes(owner.getUserId(), listResultHandler);
                    }

                    // Runs alongside the created-mix request; the flag tells the resolver whether
                    // these are the logged-in user's own favorites.
                    MixResolver.i(context).getFavoriteMixes(owner.getUserId(), boothForLoginUser, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            favoriteMixes = (List<MixContent>) result;
                            waiter.countDown();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e("MixListAdapter", "Error on MixResolver#getFavoriteMixes", throwable);
                            waiter.countDown();
                        }
                    });

                    // An interruption is swallowed and treated like a timeout, leaving whichever
                    // result fields were already set.
                    try {
                        waiter.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) { }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    ((BeatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result means that request failed or had not answered, so the
                            // section keeps its previous contents instead of being emptied.
                            if (mixesCreated != null && madeMixes != null) {
                                mixesCreated.clear();
                                mixesCreated.addAll(madeMixes);
                            }

                            if (mixesFavorite != null && favoriteMixes != null) {
                                mixesFavorite.clear();
                                mixesFavorite.addAll(favoriteMixes);
                            }

                            notifyDataSetChanged();
                        }
                    });
                    // Every load counts as reaching the end, since both sections come back whole
                    // rather than in pages.
                    loading = false;
                    notifyOnReachEnd(true);

                    if (listener != null) {
                        listener.onLoaded();
                    }
                }
            }.execute();
        }
    }

    /**
     * The created header is counted even with no created mixes, but the favorites header only when
     * favorites exist; for example 3 created and 2 favorites give 1+3 then +2+1 = 7 rows, while
     * two empty sections give 1 row.
     */
    @Override
    public int getCount() {
        
        int c = 1;  // header for created mixes

        int countCreated = mixesCreated.size();
        if (countCreated > 0) {
            c = countCreated + 1;  // + 1 for header
        }

        int countFavorite = mixesFavorite.size();
        if (countFavorite > 0) {
            c += countFavorite + 1;  // + 1 for header
        }

        return c;
    }

    /**
     * The listed mixes in row order, the created ones then the favorites, without the header rows.
     */
    public List<MixContent> getMixes() {
        List<MixContent> mixes = new ArrayList<>(mixesCreated);
        mixes.addAll(mixesFavorite);
        return mixes;
    }

    /**
     * Maps a row back to a mix by peeling off headers and sections in order, returning null for
     * header rows; with 3 created and 2 favorites, row 0 is null, rows 1 to 3 are created mixes 0
     * to 2, row 4 is null and rows 5 and 6 are favorites 0 and 1.
     */
    @Override
    public MixContent getItem(int position) {
        
        int i = position;
        int countCreated = mixesCreated.size();
        if (countCreated > 0) {
            if (i == 0) {   // header
                return null;
            }
            i--;

            if (i < countCreated) {
                return mixesCreated.get(i);
            }
            i -= countCreated;
        } else {
            // With no created mixes the created header is still row 0, so every later row shifts
            // down by one.
            if (i == 0) {   // header
                return null;
            }
            i--;    // header
        }

        int countFavorite = mixesFavorite.size();
        if (countFavorite > 0) {
            if (i == 0) {   // header
                return null;
            }
            i--;

            return mixesFavorite.get(i);
        }

        // Reached only for a row at or beyond getCount.
        throw new AssertionError();
    }

    @Override
    public long getItemId(int position) {
        
        return position;
    }

    @Override
    public int getViewTypeCount() {
        
        // Type 0 is the created header, 1 a created mix, 2 the favorites header and 3 a favorite
        // mix.
        return 4;
    }

    /**
     * Follows the same row walk as getItem, except that row 0 is returned as the created header
     * before any section sizes are read.
     */
    @Override
    public int getItemViewType(int position) {
        
        int i = position;
        if (i == 0) {
            return 0;   // header
        }
        int countCreated = mixesCreated.size();
        if (countCreated > 0) {
            i--;
            if (i < countCreated) {
                return 1;   // item
            }
            i -= countCreated;
        } else {
            i--;    // header
        }

        int countFavorite = mixesFavorite.size();
        if (countFavorite > 0) {
            if (i == 0) {
                return 2;   // header
            }
            i--;

            return 3;   // item
        }
        throw new AssertionError();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        Resources res = context.getResources();
        switch (getItemViewType(position)) {
            case 0:
                CharSequence title;
                if (!boothForLoginUser) {
                    // Other users' booths format the owner's name into an HTML string, which is
                    // converted to plain text for the header.
                    title = Html.fromHtml(String.format(res.getString(R.string.mixes_made), owner.getName()));
                } else {
                    title = res.getString(R.string.my_mix);
                }
                convertView = getHeaderView(convertView, title.toString(), mixesCreated.size(), true);
                break;
            case 1:
            case 3:
                // Captured as a final local so the click listener below can use it.
                final Context context = this.context;
                final MixContent item = getItem(position);
                // Types 1 and 3 always map to a mix, so a null here means the row-mapping methods
                // disagree.
                if (item == null) {
                    throw new AssertionError();
                }

                MixViewHolder holder;
                // A new row inflates the layout and caches its child views in the tag; a recycled
                // row reads them back from the tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.booth_mix_item, null);

                    holder = new MixViewHolder();
                    {
                        holder.container = (LinearLayout) convertView.findViewById(R.id.container);
                        holder.cover = (SquareImageView) convertView.findViewById(R.id.cover_flow_item_image_view);
                        holder.title = (TextView) convertView.findViewById(R.id.cover_flow_item_title);
                        holder.takedAt = (TextView) convertView.findViewById(R.id.cover_flow_item_taked_at);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (MixViewHolder) convertView.getTag();
                }

                ImageLoader.getInstance().displayImage(item.getCoverUrl(), holder.cover);

                Calendar c = Calendar.getInstance();
                c.setTime(item.getOwnedAtOrCreatedAt());

                // The second line shows the mix's track count.
                Spanned createdAt = Html.fromHtml(context.getString(R.string.mix_length, TextUtil.getTracksCountString(item.getTracksCount())));
                holder.takedAt.setText(createdAt);

                // Mixes without a name show a placeholder title in a dimmer colour.
                boolean isTitleEmpty = TextUtils.isEmpty(item.getName());
                holder.title.setText(isTitleEmpty ? context.getString(R.string.untitled_mix) : item.getName());
                holder.title.setTextColor(context.getResources().getColor(isTitleEmpty ? R.color.thirty_white : R.color.white));

                // The listener is set again on every bind so a recycled row opens the mix it now
                // shows.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        
                        List<MixContent> mixes = new ArrayList<>();
                        mixes.addAll(mixesCreated);
                        mixes.addAll(mixesFavorite);

                        // Position in the combined created-then-favorites list, the same order as
                        // getMixes; indexOf returns the first equal entry, so a mix present in
                        // both sections opens at its created position.
                        int offset = mixes.indexOf(item);
                        MixInfoActivity.Companion.start(context, mixes, offset);
                    }
                });

                break;
            case 2:
                CharSequence favoriteTitle;
                if (!boothForLoginUser) {
                    favoriteTitle = Html.fromHtml(String.format(res.getString(R.string.mixes_favorite), owner.getName()));
                } else {
                    favoriteTitle = res.getString(R.string.mixes_favorite_by_me);
                }
                convertView = getHeaderView(convertView, favoriteTitle.toString(), mixesFavorite.size(), false);
                break;
            default:
                throw new AssertionError();
        }

        return convertView;
    }

    /**
     * Binds a header row for either section, reusing a recycled header view through its tag; the
     * make-mix button is shown only on the created-mixes header of the user's own booth.
     */
    private View getHeaderView(View convertView, String headerText, int itemsCount, final boolean isCreateMix) {
        
        HeaderViewHolder viewHolder;
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.booth_mixes_header, null);
            viewHolder = new HeaderViewHolder();
            viewHolder.headerTitle = (TextView) v.findViewById(R.id.list_header_title);
            viewHolder.itemsCount = (TextView) v.findViewById(R.id.items_count);
            viewHolder.btnMakeMix = (ImageView) v.findViewById(R.id.btn_make_mix);
            v.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) v.getTag();
        }
        viewHolder.headerTitle.setText(headerText);
        viewHolder.itemsCount.setText(String.valueOf(itemsCount));
        viewHolder.btnMakeMix.setVisibility(boothForLoginUser && isCreateMix ? View.VISIBLE : View.GONE);
        // The listener is attached even when the button is hidden; a GONE view receives no taps.
        viewHolder.btnMakeMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixInfoActivity.Companion.startNewMix(context);
            }
        });
        return v;
    }

    /**
     * Cached child views of a header row, stored as the row's tag.
     */
    static final class HeaderViewHolder {
        TextView headerTitle;
        TextView itemsCount;
        ImageView btnMakeMix;
    }

    /**
     * Implemented by callers that need to know when a loadMore has finished.
     */
    public interface OnMixLoadedListener {
        void onLoaded();
    }

    /**
     * Cached child views of a mix row, stored as the row's tag.
     */
    static final class MixViewHolder {
        LinearLayout container;
        SquareImageView cover;
        TextView title;
        TextView takedAt;
    }
}
