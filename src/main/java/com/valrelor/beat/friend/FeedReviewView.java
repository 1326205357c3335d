/*
 * Shows one review as a LinearLayout: body, sticker, like button, like count, comment count and a
 * row of liker avatars that fits the screen width. setReview fills every part and sets the click
 * listeners. While attached to a window, the view is registered on the default EventBus. A
 * like-status event for the same review id updates only the like count. Comment write and delete
 * events fetch the review again by id and pass it back through setReview. Tapping the like count
 * loads the liking users and opens a user list, and tapping the comment count opens a comments
 * dialog.
 */
package com.valrelor.beat.friend;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.UserListActivity;
import com.valrelor.beat.dialogs.ReviewCommentsDialogFragment;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.ProfileImageView;
import com.valrelor.beat.widgets.ReviewLikeButton;
import com.valrelor.beat.widgets.StickerView;

import java.util.ArrayList;
import java.util.List;

public class FeedReviewView extends LinearLayout {
    ReviewContent review;
    private Context context;
    /**
     * User id read once at construction; setReview leaves this id out of the avatar row.
     */
    private String currentUser;
    private LinearLayout likeCountContainer;

    private StickerView stickerView;
    private TextView txtReviewContent;
    private ReviewLikeButton btnLike;
    private TextView txtLikeCount;
    private TextView txtCommentsCount;
    private LinearLayout likeContainer;
    private int availableWidth;

    public FeedReviewView(Context context) {
        this(context, null);
    }

    public FeedReviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedReviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.currentUser = UserResolver.create(context).getCurrentUser().getUserId();

        // Inflates with attach set to true, so the layout's views become children of this view
        // before findViews looks them up.
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.widget_feed_review_view, this, true);
        findViews(rootView);

        this.stickerView.setAllowLarge(true);
    }

    private void findViews(View view) {
        this.likeCountContainer = (LinearLayout) view.findViewById(R.id.like_count_container);
        this.stickerView = (StickerView) view.findViewById(R.id.sticker_view);
        this.txtReviewContent = (TextView) view.findViewById(R.id.txt_body);
        this.btnLike = (ReviewLikeButton) view.findViewById(R.id.like_button);
        this.txtLikeCount = (TextView) view.findViewById(R.id.like_count);
        this.txtCommentsCount = (TextView) view.findViewById(R.id.txt_comments_count);
        this.likeContainer = (LinearLayout) view.findViewById(R.id.like_container);
    }

    public void setReview(ReviewContent review) {
        this.review = review;

        btnLike.setReview(review);

        int likeCount = review.getLikes().size();
        // With zero likes, both the count container and the count text are hidden.
        int visibility = likeCount == 0 ? View.GONE : View.VISIBLE;
        likeCountContainer.setVisibility(visibility);
        txtLikeCount.setVisibility(visibility);
        txtLikeCount.setText(Integer.toString(likeCount));

        Integer commentCount = review.getCommentsCount();
        // The count may be null; null and 0 both use the string without a number.
        if (commentCount != null && commentCount > 0) {
            txtCommentsCount.setText(Html.fromHtml(context.getString(R.string.comment_with_count, commentCount)));
        } else {
            txtCommentsCount.setText(Html.fromHtml(context.getString(R.string.comment_without_count)));
        }

        txtReviewContent.setText(Html.fromHtml(review.getFormattedBody()));
        stickerView.setStickerId(review.getStickerId());

        // Removes the avatars from a previous setReview call, so rebinding never stacks a second
        // row.
        likeContainer.removeAllViewsInLayout();

        // Measures with UNSPECIFIED specs to get the count text's and the like button's natural
        // size before layout, so getMeasuredWidth is usable below.
        txtLikeCount.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        btnLike.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The avatar row gets the display width minus toPx(30), toPx(24) and the measured count
        // width; for example 1080 - 90 - 72 - 60 = 858.
        availableWidth = ScreenUtil.getDisplaySize().x - ScreenUtil.toPx(30.0F) - ScreenUtil.toPx(24.0F) - txtLikeCount.getMeasuredWidth();
        List<String> userIds = new ArrayList<>();
        // Works on a copy of the likes list.
        userIds.addAll(review.getLikes());

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtil.toPx(27.0F), ScreenUtil.toPx(27.0F));
        params.setMargins(0, 0, ScreenUtil.toPx(6.0F), 0);

        // Add liker avatars while they fit, skipping the current user
        int size = params.width + params.leftMargin + params.rightMargin;
        int widthToBeSet = availableWidth;
        // Each avatar uses its width plus margins; if these are 81 + 18 = 99 with 858 available,
        // eight fit (792), leaving 66, which ends the loop. The current user's id is skipped and
        // uses no width.
        for (int i = 0; i < userIds.size() && widthToBeSet >= size; i++) {
            if(!userIds.get(i).equals(this.currentUser)) {
                ProfileImageView profileImageView = new ProfileImageView(getContext());
                profileImageView.setLayoutParams(params);
                profileImageView.setUserId(userIds.get(i));

                likeContainer.addView(profileImageView);

                widthToBeSet -= size;
            }
        }

        // The listener reads the review field when clicked, so it follows later setReview calls.
        txtLikeCount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final BeatProgressDialog bpd = new BeatProgressDialog(getContext());
                bpd.setCancelable(true);
                bpd.show();
                // Shows a cancelable progress dialog while every liker's user is fetched. Success
                // dismisses it and opens UserListActivity, which needs this view's context to be
                // an Activity; an error only dismisses the dialog.
                UserResolver.create(getContext()).getUsers(review.getLikes(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object result) {
                        List users = (List) result;
                        if(bpd.isShowing())
                            bpd.dismiss();

                        UserContent me = UserResolver.create(getContext()).getCurrentUser();
                        UserListActivity.start((Activity) getContext(), R.string.users_favorite,  me, users);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(bpd.isShowing())
                            bpd.dismiss();
                    }
                });

            }
        });

        txtCommentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no recently shown activity is available.
                BeatActivity activity = ScreenObserver.getRecentShownActivity();
                if (activity != null) {
                    ReviewCommentsDialogFragment.showDialog(activity, review, "review_comments");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sticky registration delivers the latest sticky event of each handled type right away.
        // The unregister on detach stops events reaching views no longer on screen.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only events for the same review id apply; the likes are copied in and the count updated, but
     * the avatar row is not rebuilt.
     */
    public void onEventMainThread(Events.ReviewLikeStatusChangedEvent event) {
        if(review != null && event.review != null && event.review.getId().equals(review.getId())) {
            int likeCount = event.review.getLikes().size();
            review.setLikes(event.review.getLikes());
            int visibility = likeCount == 0 ? View.GONE : View.VISIBLE;
            likeCountContainer.setVisibility(visibility);
            txtLikeCount.setVisibility(visibility);
            txtLikeCount.setText(Integer.toString(likeCount));
        }
    }

    /**
     * Reloads on every comment write event, without checking which review it belongs to.
     */
    public void onEventMainThread(Events.CommentWriteEvent event) {
        reload();
    }

    public void onEventMainThread(Events.CommentDeleteEvent event) {
        reload();
    }

    /**
     * Nothing to reload before setReview has been called.
     */
    private void reload() {
        if(this.review == null) return;

        final FeedReviewView feedView = this;

        // On success the fresh review goes through setReview, which redraws everything and resets
        // the listeners. Errors are ignored, so the old data stays shown.
        ReviewResolver.forContext(context).getReviewById(review.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {

            @Override
            public void onSuccess(Object result) {
                ReviewContent item = (ReviewContent) result;
                feedView.setReview(item);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }
}
