/*
 * An image button that stars or unstars one track and shows its starred state.
 * setTrackContentAndCallback stores the track weakly, installs the click handler and applies the
 * first icon. A click flips the icon at once, then asks TrackResolver to star or unstar the track.
 * While attached, the button listens on the event bus for star status events. When an event's
 * track has the same id, the button stores that track, repaints and notifies the callback.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.TrackResolver;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class StarButton extends ImageView {
    private OnStarStateChangeCallback onStarStateChangeCallback;
    /**
     * Held weakly so the button does not keep the track alive; once the track is collected, clicks
     * and events do nothing.
     */
    private WeakReference<TrackContent> trackContentWeakReference = new WeakReference(null);

    public StarButton(Context context) {
        super(context);
        setImageResource(R.drawable.btn_playing_star);
    }

    public StarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.btn_playing_star);
    }

    public StarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.btn_playing_star);
    }

    public void setTrackContentAndCallback(TrackContent content, OnStarStateChangeCallback onStarStateChangeCallback) {
        this.onStarStateChangeCallback = onStarStateChangeCallback;
        trackContentWeakReference = new WeakReference(content);
        setOnClickListener(new OnClickListener() {
            public final void onClick(View v) {
                TrackContent track = (trackContentWeakReference.get());
                if (track != null) {
                    // Here a getStarred() value of 2 counts as starred: the icon switches to the
                    // opposite state before the resolver call, and the same test picks unstar or
                    // star.
                    updateStarImage(track.getStarred() != 2);
                    if (track.getStarred() == 2) {
                        TrackResolver.i(getContext()).unstarTrack(track.getId(), null);
                    } else {
                        TrackResolver.i(getContext()).starTrack(track.getId(), null);
                    }
                }
            }
        });

        // Reads back through the reference just created to draw the initial icon.
        content = this.trackContentWeakReference.get();
        if (content != null) {
            updateStarImage(content.isStarred());
            if (this.onStarStateChangeCallback != null) {
                this.onStarStateChangeCallback.onStarStateChanged(null);
            }
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so a detached button receives no events; each register
        // is paired with the unregister on detach.
        EventBus.getDefault().register(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(Events.TrackStarStatusEvent event) {
        TrackContent prevContent = trackContentWeakReference.get();
        TrackContent newContent = event.track;

        // Events for other tracks are ignored, and the ids must be non-empty and equal, so a track
        // with an empty id is never updated.
        if ((prevContent != null) && (newContent != null) && !TextUtils.isEmpty(prevContent.getId()) &&
                !TextUtils.isEmpty(newContent.getId()) && prevContent.getId().equals(newContent.getId())) {
            // The event's track replaces the stored one, so the next click tests its fresh starred
            // value.
            this.trackContentWeakReference = new WeakReference(newContent);
            updateStarImage(newContent.isStarred());
            if (this.onStarStateChangeCallback != null) {
                this.onStarStateChangeCallback.onStarStateChanged(newContent);
            }
        }
    }

    private void updateStarImage(boolean starred) {
        int resId = R.drawable.btn_playing_star;
        if (starred) {
            resId = R.drawable.btn_playing_starred;
        }
        setImageResource(resId);
    }

    public interface OnStarStateChangeCallback {
        void onStarStateChanged(TrackContent trackContent);
    }
}
