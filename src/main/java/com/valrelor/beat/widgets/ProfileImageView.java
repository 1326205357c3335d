/*
 * A circular avatar that shows a user's picture, opens that user's booth screen on tap, and swaps
 * in a new picture when an event reports that the user's picture changed. The user arrives either
 * through setUser or through setUserId, which resolves the id with UserResolver and then calls
 * setUser. setUser asks the user for a picture URL sized to profileWidth, which is refreshed on
 * every measure pass. It loads that URL through ImageLoader with a circle radius hint, or shows
 * the empty-profile drawable when there is no URL. The view listens on the default EventBus only
 * while attached to a window. onEventMainThread matches the event against both the stored id and
 * the loaded user.
 */
package com.valrelor.beat.widgets;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.ScreenObserver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ProfileImageView extends CircleImageView implements View.OnClickListener {
    private UserContent user;
    private int profileWidth;
    private boolean enableDetailView;
    /**
     * Lookup started by the last setUserId. It is cancelled before a newer lookup replaces it.
     */
    private BaseResolver.ResolverTask futureTask;
    private String userId;

    public ProfileImageView(final Context context) {
        this(context, null);
    }

    public ProfileImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProfileImageView);
        // The id from the piv_userId attribute is only stored. No lookup starts here, so until
        // setUserId or setUser it serves only to match picture-change events.
        userId = a.getString(R.styleable.ProfileImageView_piv_userId);
        a.recycle();
        // Fallback size until the first measure pass sets the real width.
        profileWidth = 100;
        user = null;
        enableDetailView = true;
        setOnClickListener(this);
        futureTask = null;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every measure pass overwrites profileWidth, so a value given to setProfileWidth lasts
        // only until the next layout.
        profileWidth = getMeasuredWidth();
    }

    @Override
    protected final boolean shouldProcessRoundCorner() {
        return false;
    }

    public void setProfileWidth(final int profileWidth) {
        this.profileWidth = profileWidth;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
        if (futureTask != null) {
            futureTask.cancel();
        }

        final ProfileImageView owner = this;
        futureTask = UserResolver.create(getContext()).getUser(
                this.userId,
                false,
                new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public final void onSuccess(final Object data) {
                        // A successful lookup goes through setUser, which also replaces userId
                        // with the loaded user's id.
                        owner.setUser((UserContent) data);
                    }

                    @Override
                    public final void onError(final Throwable e) {
                        // On failure only the user is cleared. userId keeps the requested id, so
                        // picture-change events for it still match, but taps do nothing.
                        owner.user = null;
                        ImageLoader.getInstance().cancelDisplayTask(owner);
                        owner.setImageBitmap(null);
                    }
                }
        );
    }

    public void setUser(final UserContent user) {
        this.user = user;
        // A null user clears userId but skips the block below, so the current picture stays on
        // screen.
        this.userId = user != null ? user.getUserId() : null;

        if (this.user != null) {

            // Clears the previous picture and cancels any pending load for this view before
            // starting a new one. Without this, an older load that finishes late could replace the
            // new user's picture.
            setImageBitmap(null);

            ImageLoader.getInstance().cancelDisplayTask(this);

            // 폭이 없으면 기본값 100 으로 URL 요청
            final String imageUrl = this.user.getPictureUrl(profileWidth <= 0 ? 100 : profileWidth);
            // With no URL the bundled empty-profile bitmap is shown and loading stops. If decoding
            // yields null, the code falls through and ImageLoader receives a null URI, which shows
            // the showImageForEmptyUri drawable set below.
            if (imageUrl == null) {
                final Bitmap resource = BitmapFactory.decodeResource(getResources(), R.drawable.icon_profile_empty);
                if (resource != null) {
                    setImageBitmap(resource);
                    return;
                }
            }

            final DisplayImageOptions.Builder options = BeatApp.getInstance().getAppDefaultDisplayImageOptions();
            // The circle radius from CircleImageView goes to the downloader as an extra, e.g.
            // radius 50 gives "circle:radius=50".
            options.extraForDownloader("circle:radius=" + radius);
            // Fades in over 250 ms, only for images that come from the network. Disk and memory
            // cache hits appear at once.
            options.displayer(new FadeInBitmapDisplayer(250, true, false, false));
            options.resetViewBeforeLoading(true);
            options.delayBeforeLoading(0);
            options.showImageForEmptyUri(R.drawable.icon_profile_empty);
            options.showImageOnFail(R.drawable.icon_profile_empty);

            final DisplayImageOptions opts = options.build();
            ImageLoader.getInstance().displayImage(
                    imageUrl,
                    this,
                    opts
            );
        }
    }

    public void setEnableDetailView(final boolean enableDetailView) {
        this.enableDetailView = enableDetailView;
    }

    @Override
    public void onClick(final View v) {
        // Taps do nothing when detail view is disabled or no user has been loaded, e.g. only a
        // userId set from XML or after a failed lookup.
        if (enableDetailView && user != null) {
            final Context context = getContext();
            // A view whose context is not an Activity starts the booth screen from
            // ScreenObserver's most recently shown activity. If there is none, the tap is ignored.
            if (context instanceof Activity) {
                BoothActivity.start((Activity) context, user.getUserId());
            } else if (ScreenObserver.getRecentShownActivity() != null) {
                BoothActivity.start(ScreenObserver.getRecentShownActivity(), user.getUserId());
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the window, so a detached view receives no picture-change events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(final Events.OnUserPictureChangedEvent ev) {
        // Either the stored id or the loaded user's id may match. On a match, the event's square
        // bitmap is set directly, without going through ImageLoader.
        if ((userId != null && ev.userId.equals(userId)) || (user != null && ev.userId.equals(user.getUserId()))) {
            setImageBitmap(ev.copySquareBitmap());
        }
    }

}
