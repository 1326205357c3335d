/*
 * Renders one comment on a review: the body, the author's avatar and name, the time elapsed since
 * creation, and an optional panel for the track the comment refers to. setComment sets the text at
 * once and starts asynchronous lookups for the author and the track. Each callback first checks
 * that the view still holds the same comment object, so results that arrive after a rebind are
 * discarded. The author lookup goes through a cache and factory when setCaches has supplied both,
 * and otherwise goes straight to UserResolver. Tapping the track panel opens the track's info
 * screen.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.concurrent.ConcurrentRequestBarrierCache;
import com.valrelor.beat.concurrent.FutureRequestFactory;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.CommentContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.TimeUtil;

public class ReviewCommentItemView extends LinearLayout {
    private Context context;
    private ProfileImageView imgProfile;
    private TextView txtUsername;
    private TextView txtBody;
    private LinearLayout trackInfoContainer;
    private ImageView imgCoverArt;
    private TextView txtTrackTitle;
    private TextView txtArtistName;
    private TextView txtCreatedAt;

    /**
     * Set together with userFactory through setCaches. The cache path is used only when both are
     * non-null.
     */
    private ConcurrentRequestBarrierCache<String, UserContent> userCache;
    private FutureRequestFactory<String, UserContent> userFactory;

    /**
     * The comment currently bound. Async callbacks compare their captured comment against it by
     * identity.
     */
    private CommentContent comment;

    public ReviewCommentItemView (Context context) {
        this(context, null);
    }

    public ReviewCommentItemView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewCommentItemView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        View view = LayoutInflater.from(this.context).inflate(R.layout.review_comment_list_item, this, true);

        imgProfile = (ProfileImageView) view.findViewById(R.id.profile_photo);
        txtUsername = (TextView) view.findViewById(R.id.txt_username);
        txtBody = (TextView) view.findViewById(R.id.txt_body);
        trackInfoContainer = (LinearLayout) view.findViewById(R.id.track_info_container);
        imgCoverArt = (ImageView) view.findViewById(R.id.img_cover_art);
        txtTrackTitle = (TextView) view.findViewById(R.id.txt_track_title);
        txtArtistName = (TextView) view.findViewById(R.id.txt_artist_name);
        txtCreatedAt = (TextView) view.findViewById(R.id.txt_created_at);

        trackInfoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the comment bound at tap time and does nothing when that comment has no
                // track id.
                if (!TextUtils.isEmpty(comment.getTrackId())) {
                    TrackInfoActivity.Companion.start(v.getContext(), comment.getTrackId());
                }
            }
        });
    }

    /**
     * May be called again on the same view to rebind it. The body and time are set synchronously,
     * while the avatar, name and track panel are filled in later by callbacks.
     */
    public void setComment(String reviewId, final CommentContent comment) {
        this.comment = comment;

        txtBody.setText(comment.getBody());

        // For the cache to be used, setCaches must run before this call. The user id is the cache
        // key.
        if (this.userCache != null && this.userFactory != null) {
            this.userCache.process(this.userFactory, comment.getUserId(), new CompleteCallback<UserContent>() {
                @Override
                protected void onSuccess(UserContent result) {
                    // Compares against the captured final parameter. If the view was given another
                    // comment in the meantime, this result belongs to the old one and is ignored.
                    if (ReviewCommentItemView.this.comment != comment) {
                        return;
                    }
                    // A null result leaves whatever avatar and name were shown before.
                    if (result != null && imgProfile != null && txtUsername != null) {
                        imgProfile.setUser(result);
                        txtUsername.setText(result.getName());
                    }
                }
            });
        } else {
            // Direct lookup, used when no cache and factory were supplied.
            UserResolver.i(this.context).getUser(comment.getUserId(), new BaseResolver.AlbumListWithTotalCountResultHandler<UserContent>() {
                @Override
                public void onSuccess(UserContent result) {
                    if (ReviewCommentItemView.this.comment != comment) {
                        return;
                    }
                    imgProfile.setUser(result);
                    txtUsername.setText(result.getName());
                }

                // A failed lookup leaves the avatar and name unchanged.
                @Override
                public void onError(Throwable e) {
                }
            });
        }

        // Without a track id the panel is hidden at once. With one, the panel keeps its current
        // visibility until the track lookup answers.
        if (!TextUtils.isEmpty(comment.getTrackId())) {
            TrackResolver.i(this.context).getTrackByTrackId(comment.getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler<TrackContent>() {
                @Override
                public void onSuccess(TrackContent track) {
                    if (ReviewCommentItemView.this.comment != comment) {
                        return;
                    }
                    // A lookup that finds no track hides the panel.
                    if (track == null) {
                        trackInfoContainer.setVisibility(GONE);
                    } else {
                        trackInfoContainer.setVisibility(VISIBLE);
                        ImageHelper.displayAlbumCover(track, imgCoverArt);
                        txtTrackTitle.setText(track.getName());
                        // The advisory icon appears only outside the global version and only for
                        // flagged tracks. A resource id of 0 clears the left drawable.
                        txtTrackTitle.setCompoundDrawablesWithIntrinsicBounds((!BeatPreference.isGlobalVersion() && track.isParentalAdvisory()) ? R.drawable.icon_19_39 : 0, 0, 0, 0);
                        txtArtistName.setText(track.getCoverArtistNamesString());
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });
        } else {
            trackInfoContainer.setVisibility(GONE);
        }
        // Computed once per bind, so the text does not update as time passes.
        txtCreatedAt.setText(TimeUtil.elapsedTimeString(comment.getCreatedAt()));
    }

    /**
     * Affects only later setComment calls. Passing null for either argument brings back the direct
     * resolver path.
     */
    public void setCaches(ConcurrentRequestBarrierCache<String, UserContent> userCache,
                          FutureRequestFactory<String, UserContent> userFactory) {
        this.userCache = userCache;
        this.userFactory = userFactory;
    }
}
