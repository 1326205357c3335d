/*
 * A follow/unfollow toggle for one target user, built from three stacked text views: follow,
 * following, and a waiting view shown while a request runs. The signed-in user is read once at
 * construction. setTargetUser stores the target and renders it through updateFollowing. A click
 * either confirms and then unfollows, or follows at once. Both paths hide the two buttons behind
 * the waiting view and share one result handler. While attached, the view listens on the default
 * EventBus for follow-status events about its target and reloads that user to re-render.
 */
package com.valrelor.beat.widgets;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import java.util.ArrayList;

public class BeatFollowButton extends FrameLayout {
    private UserContent currentUser;
    private UserContent targetUser;

    private TextView btnFollow;
    private TextView btnWait;
    private TextView btnFollowing;

    public BeatFollowButton(Context context) {
        this(context, null);
    }

    public BeatFollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatFollowButton(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The current user is not looked up in the layout editor preview, so currentUser stays
        // null there and isFollowing reports false.
        if (!isInEditMode()) currentUser = UserResolver.create(context).getCurrentUser();

        // The inflated layout must hold TextViews with the ids follow, unfollow and waiting. A
        // missing id leaves a null field, and the listener calls below then throw.
        View layout = LayoutInflater.from(getContext()).inflate(getLayoutResId(), this, true);
        btnFollow = (TextView) layout.findViewById(R.id.follow);
        btnFollowing = (TextView) layout.findViewById(R.id.unfollow);
        btnWait = (TextView) layout.findViewById(R.id.waiting);

        // Only the two buttons take clicks. The waiting view has no listener, and while it shows
        // both buttons are GONE, so no second request can start.
        btnFollow.setOnClickListener(listener);
        btnFollowing.setOnClickListener(listener);
    }

    /**
     * Subclasses may return another layout, as long as it has the same three ids. It is called
     * from the constructor, before any subclass field is initialised.
     */
    protected int getLayoutResId() {
        return R.layout.widget_beat_follow_btn;
    }

    /**
     * Must run before a click, because the click handler reads the target's user id.
     */
    public void setTargetUser(UserContent targetUser) {
        this.targetUser = targetUser;
        updateFollowing();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // registerSticky also delivers the most recent sticky event of each subscribed type right
        // away, so a status event posted before attach still reaches onEventMainThread.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so a detached view stops receiving
        // status events.
        EventBus.getDefault().unregister(this);
    }

    private OnOperationDoneListener doneListener;

    public void setOperationDoneListener(OnOperationDoneListener listener) {
        doneListener = listener;
    }

    private final OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Captured before any request starts, so the shared handler knows whether this click
            // was a follow or an unfollow.
            final boolean wasFollowing = isFollowing();
            final BaseResolver.AlbumListWithTotalCountResultHandler resultHandler = new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object object) {
                    // On success only the waiting view is hidden. The buttons stay GONE until
                    // setTargetUser or a matching status event re-renders them.
                    btnWait.setVisibility(GONE);
                    if (!wasFollowing) {
                        // Only follows are tracked here, after success. Unfollows are tracked in
                        // the dialog's yes handler as soon as the request is sent.
                        GAHelper.getInstance().sendEvent(GAHelper.getInstance().lastScreenName, GAValue.EVENT_CATEGORY.SOCIAL, "follow user", "/Profile/" + targetUser.getUserId(), GAHelper.NO_EVENT_VALUE, 0);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    btnWait.setVisibility(GONE);
                    // targetUser has not changed, so this restores whichever button was visible
                    // before the click.
                    updateFollowing();
                    BeatToastDialog.showError(R.string.failed_follow);
                }
            };

            // The resolver takes a list of ids, and this list always holds exactly one.
            final ArrayList<String> userIds = new ArrayList<String>();
            userIds.add(targetUser.getUserId());

            if (isFollowing()) {
                // Unfollowing needs confirmation. Nothing changes on screen unless Yes is pressed,
                // and No only closes the dialog.
                final BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(getContext(), R.style.TransparentTheme);
                builder.setTitle(R.string.unfollow);
                builder.setMessage(getContext().getString(R.string.unfollow_user, targetUser.getName()));
                builder.setNeutralButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                btnWait.setVisibility(VISIBLE);
                                btnFollowing.setVisibility(GONE);
                                btnFollow.setVisibility(GONE);

                                UserResolver.create(getContext()).unfollowAll(userIds, resultHandler);
                                dialog.dismiss();
                                // Sent right after the request starts, whatever its outcome.
                                GAHelper.getInstance().sendEvent(GAHelper.getInstance().lastScreenName, GAValue.EVENT_CATEGORY.SOCIAL, "unfollow user", "/Profile/" + targetUser.getUserId(), GAHelper.NO_EVENT_VALUE, 0);
                            }
                        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                // Following skips the dialog and goes straight to the waiting state.
                btnWait.setVisibility(VISIBLE);
                btnFollowing.setVisibility(GONE);
                btnFollow.setVisibility(GONE);
                UserResolver.create(getContext()).followAll(userIds, resultHandler);
            }
        }
    };

    private boolean isFollowing() {
        // Counts as following only when both users are known and getFollowedByMe() returns exactly
        // 2. Any other value, or a null current user, shows the follow button.
        return currentUser != null && targetUser != null && targetUser.getFollowedByMe() == 2;
    }

    public void onEventMainThread(Events.UserFollowingStatusEvent event) {
        // Events missing either id are dropped. The follower id is only null-checked, so a change
        // made by any follower of the target triggers a reload.
        if (targetUser == null || event.getFolloweeId() == null || event.getFollowerId() == null) return;

        if (targetUser.getUserId().equals(event.getFolloweeId())) {
            // Reloads the target rather than trusting the event, then re-renders through
            // setTargetUser. On error the views are re-rendered from the last known target.
            UserResolver.create(getContext()).getUser(targetUser.getUserId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object object) {
                    // The cast relies on getUser handing a UserContent to onSuccess.
                    UserContent user = (UserContent) object;
                    setTargetUser(user);
                }

                @Override
                public void onError(Throwable e) {
                    updateFollowing();
                }
            });
        }
    }

    /**
     * Makes exactly one of follow or following visible. The waiting view is left alone, so callers
     * hide it themselves.
     */
    private void updateFollowing() {
        boolean following = isFollowing();
        btnFollowing.setVisibility(following ? VISIBLE : GONE);
        btnFollow.setVisibility(!following ? VISIBLE : GONE);
    }

    /**
     * One LayoutParams instance, bottom-aligned in the frame, is shared by all three views. Width
     * and height are in pixels, and textSize goes to setTextSize(float), which reads it as sp.
     * Vertical padding and compound drawable padding are set to zero.
     */
    public void setButtonContentsSize(int width, int height, int padding, int textSize) {
        TextView[] btns = {btnWait, btnFollow, btnFollowing};
        LayoutParams param = new LayoutParams(width, height);
        param.gravity = Gravity.BOTTOM;
        for (TextView btn : btns) {
            btn.setLayoutParams(param);
            btn.setCompoundDrawablePadding(0);
            btn.setPadding(padding, 0, padding, 0);
            btn.setTextSize(textSize);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setWhite(boolean white) {
        // The waiting view takes the plus icon, the same as follow, and following takes the check
        // icon.
        Drawable btnPlus = ContextCompat.getDrawable(BeatApp.getInstance(), R.drawable.icon_btn_plus);
        Drawable btnCheck = ContextCompat.getDrawable(BeatApp.getInstance(), R.drawable.icon_btn_check);

        // With white set, all three views use the unfollow_button background with beat_orange
        // text. Otherwise they use follow_button with white text.
        if (white) {
            btnFollow.setBackgroundResource(R.drawable.unfollow_button);
            btnFollow.setTextColor(getResources().getColor(R.color.beat_orange));
            btnFollow.setCompoundDrawablesWithIntrinsicBounds(btnPlus, null, null, null);
            btnWait.setBackgroundResource(R.drawable.unfollow_button);
            btnWait.setTextColor(getResources().getColor(R.color.beat_orange));
            btnWait.setCompoundDrawablesWithIntrinsicBounds(btnPlus, null, null, null);
            btnFollowing.setBackgroundResource(R.drawable.unfollow_button);
            btnFollowing.setTextColor(getResources().getColor(R.color.beat_orange));
            btnFollowing.setCompoundDrawablesWithIntrinsicBounds(btnCheck, null, null, null);
        } else {
            btnFollow.setBackgroundResource(R.drawable.follow_button);
            btnFollow.setTextColor(getResources().getColor(R.color.white));
            btnFollow.setCompoundDrawablesWithIntrinsicBounds(btnPlus, null, null, null);
            btnWait.setBackgroundResource(R.drawable.follow_button);
            btnWait.setTextColor(getResources().getColor(R.color.white));
            btnWait.setCompoundDrawablesWithIntrinsicBounds(btnPlus, null, null, null);
            btnFollowing.setBackgroundResource(R.drawable.follow_button);
            btnFollowing.setTextColor(getResources().getColor(R.color.white));
            btnFollowing.setCompoundDrawablesWithIntrinsicBounds(btnCheck, null, null, null);
        }
    }

    public interface OnOperationDoneListener {
    }
}
