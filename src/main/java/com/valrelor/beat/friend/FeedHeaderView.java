/*
 * Renders the header of one feed row: the owner with photo and follow button, a line naming the
 * friends involved, and the elapsed creation time. setFeed fills in the time and, for every type
 * except review, loads the friends' users asynchronously to build the content line. Other headers
 * get their owner when setUser is called, as FeedItemView does after it loads a review. Each
 * callback checks that the feed it was started for is still current, so a reused view ignores late
 * answers. While attached, the view is registered on the default EventBus, and follow-status
 * events keep its follow button in step.
 */
package com.valrelor.beat.friend;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Feed;
import com.valrelor.beat.provider.contents.FeedContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.CollectionUtil;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.BeatFollowButton;
import com.valrelor.beat.widgets.ProfileImageView;

import java.util.Date;
import java.util.List;

public class FeedHeaderView extends RelativeLayout {

	Context context;
	FeedContent feed;
	private LinearLayout feedContentContainer;
	ProfileImageView imgProfilePhoto;

	TextView txtFeedOwner;
	TextView txtFeedContent;
	TextView txtFeedCreatedAt;
	private UserContent currentUser;
	private UserContent user;
	private BeatFollowButton btnFollow;

	public FeedHeaderView(Context context) {
		this(context, null);
	}

	public FeedHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FeedHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Read once at construction; setUser compares every shown user's id against it to hide the
		// follow button on the user's own entries.
		currentUser = UserResolver.create(context).getCurrentUser();

		// Inflated with this view as root and attached, so the children are looked up on the
		// returned view.
		View view = LayoutInflater.from(this.context).inflate(R.layout.widget_feed_header_view, this, true);
		feedContentContainer = (LinearLayout)view.findViewById(R.id.feed_content_container);
		imgProfilePhoto = (ProfileImageView)view.findViewById(R.id.profile_photo);
		txtFeedContent = (TextView)view.findViewById(R.id.txt_feed_content);
		txtFeedOwner = (TextView)view.findViewById(R.id.txt_feed_owner);
		txtFeedCreatedAt = (TextView)view.findViewById(R.id.txt_feed_created_at);
		btnFollow = (BeatFollowButton) view.findViewById(R.id.btn_follow);
	}

    @Override protected void onAttachedToWindow() {
        // Registered only while attached, so follow-status events reach onEventMainThread and the
        // bus stops delivering once the view is detached.
        EventBus.getDefault().register(this);
        super.onAttachedToWindow();
    }

    @Override protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void setFeed(FeedContent f) {
		this.feed = f;
		// This captured copy is compared with the field in both callbacks: if setFeed runs again
		// before the user lookup returns, the field differs and the stale answer is dropped.
		final FeedContent requestedFeed = f;
		setCreatedAt(feed.getCreatedAt());
		// Hidden until setUser decides from the loaded user whether it should show.
		btnFollow.setVisibility(GONE);
		setVisibility(VISIBLE);
		final String action;
		// Only like-comment feeds show the content container and append an action phrase to the
		// names line.
		if (feed.getType().equals(Feed.TYPE_LIKE_COMMENT)) {
			action = context.getString(R.string.review_like_review_body);
			feedContentContainer.setVisibility(VISIBLE);
		} else {
			action = null;
			feedContentContainer.setVisibility(GONE);
		}

		// Review feeds skip the friend lookup; their owner arrives through setUser from the
		// caller.
		if (!feed.getType().equals(Feed.TYPE_REVIEW)) {
			UserResolver.create(context).getUsers(feed.getFriendsIds(), new BaseResolver.AlbumListWithTotalCountResultHandler() {

				@Override public final void onSuccess(Object o) {
					if (feed != requestedFeed) return;
					List<UserContent> result = (List<UserContent>) o;
					// When no friends are resolved, the whole header is hidden, not just the text.
					if (result == null || result.size() == 0) {
						setVisibility(View.GONE);

						return;
					}

					// For star-track feeds the first resolved friend becomes the owner; a null
					// first entry hides the header.
					if (feed.getType().equals(Feed.TYPE_STAR_TRACK)) {
						if (result.get(0) == null) {
							setVisibility(View.GONE);

							return;
						}
						setUser(result.get(0));
					}

					final List<String> resultNames = (List<String>) CollectionUtil.getCollectionFromProperty(result, new CollectionUtil.KeyGetter() {
						@Override public final Object getKey(Object item) { return ((UserContent) item).getName(); }
					});
					String resultNamesString = TextUtil.join(resultNames, ", ");
					// Friends beyond those returned are summarised by count: with a friend count
					// of 5 and 2 names, excess is 3 and review_excluded is formatted with 3; at 0
					// or less the plain review_noun string is used.
					int excess = feed.getFriendsCount() - resultNames.size();
					final String contentText = resultNamesString +
						(excess > 0 ? context.getString(R.string.review_excluded, excess): context.getString(R.string.review_noun)) +
						context.getString(R.string.review_is) + action;
					txtFeedContent.setText(contentText);
				}

				@Override public final void onError(Throwable t) {
					if (feed != requestedFeed) return;
					setVisibility(View.GONE);
				}
			});
		}
	}

	public void setCreatedAt(Date date) {
		// FeedItemView also calls this to replace the feed's time with a review's own time.
		final String createdAt = TimeUtil.elapsedReviewTimeString(date);
		txtFeedCreatedAt.setText(createdAt);
	}

	public void setUser(UserContent content) {
		this.user = content;
		String name = content.getName();
		// The bare name is kept when no feed is set or its type has no template; review,
		// like-comment and star-track types wrap the name in an HTML string resource.
		CharSequence userAction = name;
		if (feed != null) {
			String feedType = feed.getType();
			if (Feed.TYPE_REVIEW.equals(feedType) || Feed.TYPE_LIKE_COMMENT.equals(feedType)) {
				userAction = Html.fromHtml(context.getString(R.string.review_of, name));
			} else if (Feed.TYPE_STAR_TRACK.equals(feedType)) {
				userAction = Html.fromHtml(context.getString(R.string.star_track_of, name));
			}
		}
		imgProfilePhoto.setUser(content);
		txtFeedOwner.setText(userAction);

		btnFollow.setTargetUser(content);

		// A followed state of 2 is what onEventMainThread stores when an event reports following
		// (1 otherwise), so the button shows only for other users who are not followed.
		boolean isMe = content.getUserId().equals(currentUser.getUserId());
		boolean isFollowed = (isMe || content.getFollowedByMe() == 2);
		if (isFollowed) {
			btnFollow.setVisibility(GONE);
		} else {
			btnFollow.setVisibility(VISIBLE);
		}
	}

	public void setFeedContentVisibility(int visibility) {
		txtFeedContent.setVisibility(visibility);
	}

    public void onEventMainThread(Events.UserFollowingStatusEvent event) {
        // EventBus delivers this on the main thread because of the method name; events that arrive
        // before any user is set are ignored.
        if (event == null || user == null) return;
        if (user.getUserId().equals(event.getFolloweeId())) {
            final boolean following = event.isFollowing();
            // Updating the held user keeps its followed flag consistent with the button if setUser
            // is later called with the same object.
            this.user.setFollowedByMe(following ? 2 : 1);
            btnFollow.setVisibility(following ? View.GONE : View.VISIBLE);
        }
    }
}
