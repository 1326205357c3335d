/*
 * A list header for a user's starred tracks that shows their count and a description, plus a
 * monthly filter picker on the viewer's own list. The constructor fetches the total count in the
 * background, and for the viewer also the monthly filters. Those callbacks fill in the count text
 * and reveal the filter button. Tapping the header starts radio play through HomeActivity, while
 * the filter button opens StarTrackFilterActivity. While attached, it listens for star changes,
 * which shift the count by one, and for filter choices, which update the label and reach the
 * OnFilterListener.
 */
package com.valrelor.beat.widgets;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.StarTrackFilterActivity;
import com.valrelor.beat.api.model.StarTrackFilter;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.ExtensionsKt;

import java.util.ArrayList;
import java.util.List;

public class StarPlayHeader extends LinearLayout implements View.OnClickListener {
    private Context context;
    private StarTrackFilter currentfilter;
    private View btnStarFilter;
    private int count;
    /**
     * The first entry, built in the constructor with an empty name, carries the total count;
     * monthly filters are appended after it, so a size above 1 means they arrived.
     */
    private List<StarTrackFilter> filters = new ArrayList<>();
    private OnFilterListener listener;
    private ImageView ivPlayIcon;
    private TextView txtCount;
    private TextView txtDesc;
    private TextView txtStarFilter;
    private UserContent user;

    public interface OnFilterListener {
        void onFilter(StarTrackFilter filter);
    }

    public StarPlayHeader(Context context, UserContent user) {
        super(context);
        this.context = context;
        this.user = user;

        // This first filter starts with a count of 0 and is the current one until a filter event
        // replaces it.
        this.filters.add(new StarTrackFilter("", 0));
        this.currentfilter = this.filters.get(0);

        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.star_play_header, this, true);
        this.txtCount = (TextView) view.findViewById(R.id.txt_count);
        this.txtDesc = (TextView) view.findViewById(R.id.txt_name);
        this.btnStarFilter = view.findViewById(R.id.btn_star_filter);
        this.txtStarFilter = (TextView) view.findViewById(R.id.txt_star_filter);
        this.ivPlayIcon = (ImageView) view.findViewById(R.id.star_play_header_view_play_icon);

        setOnClickListener(this);

        BeatApp.getInstance().then(new MusicService(this.context).getStarredTracksCount(this.user.getUserId()),
                new CompleteCallback() {
            @Override
            protected void onSuccess(Object o) {
                // A null count from the network is shown as 0.
                Integer countFromNetwork = (Integer) o;
                StarPlayHeader.this.count = countFromNetwork == null ? 0 : countFromNetwork;
                // The total is copied into the first filter, so the list handed to
                // StarTrackFilterActivity carries it.
                StarPlayHeader.this.filters.get(0).count = StarPlayHeader.this.count;
                StarPlayHeader.this.updateCount();
            }
        });

        UserContent loginUser = UserResolver.i(StarPlayHeader.this.context)
                .getCurrentUser();
        // Only the signed-in user's own header gets the own-channel text and loads monthly
        // filters; another user's header shows their shortened name instead.
        if (loginUser.getUserId().equals(this.user.getUserId())) {
            this.txtDesc.setText(getResources().getString(R.string.star_channel_play));

            BeatApp.getInstance().then(new MusicService(StarPlayHeader.this.getContext()).getStarredTracksCountMonthly(),
                    new CompleteCallback() {
                @Override
                protected final void onSuccess(Object o) {
                    List<StarTrackFilter> filtersFromNetwork = (List<StarTrackFilter>) o;
                    // A null or empty result leaves the filter list and the views as they are.
                    if ((filtersFromNetwork != null) && (filtersFromNetwork.size() != 0)) {
                        filters.addAll(filtersFromNetwork);
                        updateStarFilters();
                    }
                }
            });
        } else {
            this.txtDesc.setText(String.format(getResources().getString(R.string.star_friend_channel_play),
                    new Object[] {adjustUserName(this.user.getName())}));
        }

        this.btnStarFilter.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                StarTrackFilterActivity.start(context, filters, currentfilter);
            }
        });
    }

    /**
     * Names longer than six characters are cut to their first six and passed through the
     * ellipsized_text format; shorter names are returned unchanged.
     */
    private String adjustUserName(String userName) {
        if (userName.length() > 6) {
            userName = String.format(getResources().getString(R.string.ellipsized_text), new Object[] {userName.substring(0, 6)});
        }
        return userName;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Star and filter events arrive only while attached; the list may attach this header again.
        ExtensionsKt.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ExtensionsKt.unregister(this);
    }

    /**
     * Adds the plural s for every count except 1, e.g. 0 Songs, 1 Song, 3 Songs.
     */
    private void updateCount() {
        this.txtCount.setText(String.format("%d Song", new Object[]{Integer.valueOf(this.count)}) +
                (this.count != 1 ? "s" : ""));
    }

    public void onClick(View v) {
        // Sets the app-wide explicit-play flag before the play intent is sent.
        BeatApp.isMusicExplicitPlay = true;

        // In the global version the header always starts play with the id "33", whoever's list
        // this is; otherwise the viewer's own list uses "33" and another user's list uses "157"
        // with that user's id.
        if (BeatPreference.isGlobalVersion()) {
            Intent newIntent = HomeActivity.getIntentWithPlayRadio(v.getContext(), "33",
                    -1, null, RadioPlayContext.InitiatedBy.USER);
            // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already on the back stack,
            // delivering the intent to it rather than stacking a new one.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            v.getContext().startActivity(newIntent);
        } else {
            Context context = v.getContext();
            Intent newIntent;
            if (this.user.getUserId().equals(UserResolver.i(getContext()).getCurrentUser().getUserId())) {
                newIntent = HomeActivity.getIntentWithPlayRadio(getContext(), "33",
                        -1, null, RadioPlayContext.InitiatedBy.USER);
            } else {
                newIntent = HomeActivity.getIntentWithPlayRadio(getContext(), "157",
                        this.user.getUserId(), null, -1, null, RadioPlayContext.InitiatedBy.USER);
            }
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(newIntent);
        }
    }

    private void updateStarFilters() {
        // More than the single first filter means monthly filters exist: the play icon gives way
        // to the filter button, labeled with the current filter.
        if (this.filters.size() > 1) {
            this.ivPlayIcon.setVisibility(View.GONE);
            this.btnStarFilter.setVisibility(View.VISIBLE);
            this.txtStarFilter.setText(this.currentfilter.getFilterName(this.context));
        } else {
            this.ivPlayIcon.setVisibility(View.VISIBLE);
            this.btnStarFilter.setVisibility(View.GONE);
        }
    }

    public void setOnFilterListener(OnFilterListener listener) {
        this.listener = listener;
    }

    /**
     * Adjusts the shown count by one per event instead of refetching it. A star change on any
     * track moves it when this header shows the viewer's own list.
     */
    public void onEventMainThread(Events.TrackStarStatusEvent event) {
        // Only the viewer's own header counts; the track's new starred value sets the direction,
        // so starred adds one and anything else takes one away.
        if ((event != null) && (event.track != null)
                && UserResolver.i(this.context).getCurrentUser().getUserId().equals(this.user.getUserId())) {
            if (event.track.isStarred()) {
                this.count++;
                updateCount();
            } else {
                this.count--;
                updateCount();
            }
        }
    }

    public void onEventMainThread(Events.StarTrackFilterEvent event) {
        // Null events or filters are ignored, so the current filter stays set.
        if ((event != null) && (event.getFilter() != null)) {
            this.currentfilter = event.getFilter();
            updateStarFilters();
            if (this.listener != null) {
                this.listener.onFilter(this.currentfilter);
            }
        }
    }
}
