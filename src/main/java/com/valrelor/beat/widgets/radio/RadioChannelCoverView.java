/*
 * Shows a radio channel's cover in an ImageView. setRadioChannel takes the channel's last bitmap,
 * cover and cover list from RadioHelper's per-channel cache, or else requests covers from
 * RadioService and loads a random one. While nothing is playing on this channel (isStop), a posted
 * runnable cross-fades to other random cached covers. When this channel is the selected radio
 * channel and is playing or paused, the rotation stops and the current track's cover is shown.
 * Window attach and detach start and stop the rotation and the EventBus registration, and
 * play-state events call checkNowPlayingView again.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.AbstractStream;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelCover;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.widgets.CrossFadeBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class RadioChannelCoverView extends RelativeLayout {

    /**
     * Told on attach with a channel id, or -1 when there is no channel or it does not allow
     * "impress" feedback, and told on every detach.
     */
    public interface ChannelCoverImageDelegate {

        void onAttach(int channelId);

        void onDetach();
    }

    RadioChannel mRadioChannel;

    private RadioService mRadioService;
    private String mRadioSessionId;

    /**
     * Starts true, so the rotation runs from the first attach. It turns false only while this
     * channel is playing or paused, and the runnable exits while it is false.
     */
    private boolean isStop = true;

    private ImageView imageView;

    /**
     * Pending cover-list request. An unfinished one is cancelled before a new channel's request
     * starts.
     */
    private Future<List<RadioChannelCover>> getCoverFuture;

    /**
     * Channel id last stored by setCoverData; -1 means no cover has been recorded yet.
     */
    private int previousCoverImageChannelId;
    /**
     * Square pixel size asked for in cover URLs, set once in init.
     */
    private int imageSize;

    private ChannelCoverImageDelegate delegate;
    /**
     * The cover last recorded as shown. The rotation picks a cover whose unique key differs from
     * this one.
     */
    RadioChannelCover radioChannelCover;

    // While visible and not playing, swaps to another random cached cover and reschedules itself.
    private Runnable channelCoverUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            if (!RadioChannelCoverView.this.isShown() || !isStop) return;
            ViewParent p = getParent();
            // getChildVisibleRect returns false when the parent clips the view out entirely. The
            // runnable is then not reposted, so the rotation stays off until
            // startCoverChangeRunnable runs again.
            if (p != null && p.getChildVisibleRect(RadioChannelCoverView.this, new Rect(0, 0, RadioChannelCoverView.this.getWidth(),
                    RadioChannelCoverView.this.getHeight()), null)) {
                if (mRadioChannel != null) {
                    int channelId = mRadioChannel.getId();
                    List<RadioChannelCover> channelCoverCache = RadioHelper.getLastChannelRadioChannelCovers(channelId);
                    // Needs at least two cached covers. The do-while then draws random entries
                    // until one's unique key differs from the shown cover, so the image really
                    // changes.
                    if (channelCoverCache != null && channelCoverCache.size() > 1 && channelCoverCache.size() > 1) {
                        RadioChannelCover newIndex;
                        do {
                            newIndex = channelCoverCache.get(BeatApp.getInstance().RANDOM.nextInt(channelCoverCache.size()));
                        } while (newIndex.getUniqueKey().equals(radioChannelCover.getUniqueKey()));
                        loadCoverImage(channelId, newIndex, channelCoverCache, false, true);
                    }
                }
                // Next swap after 1500 to 3999 ms, because nextInt(2500) yields 0 to 2499.
                postDelayed(this, BeatApp.getInstance().RANDOM.nextInt(2500) + 1500);
            }
        }
    };

    public RadioChannelCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RadioChannelCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioChannelCoverView(Context context) {
        super(context);
        init();
    }

    private void init() {
        previousCoverImageChannelId = -1;
        int size = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_CHANNEL_ITEM_IMAGE_HEIGHT");
        inflate(getContext(), R.layout.view_radio_channel_cover, this);
        imageView = (ImageView)findViewById(R.id.view_radio_channel_cover_iv);
        // The view has not been laid out in the constructor, so getWidth() is 0 and the helper's
        // size wins. The compound multiply truncates to int: a size of 200 gives 130.
        imageSize = getWidth() >= size ? getWidth() : size;
        imageSize *= 0.65;

    }

    /**
     * Does nothing for a null channel or empty session id. Otherwise it clears the image, cancels
     * any pending request and display, and binds the channel's covers from the cache or the
     * service.
     */
    public void setRadioChannel(RadioChannel radioChannel, RadioService radioService, String radioSessionId) {
        if (radioChannel == null || TextUtils.isEmpty(radioSessionId)) {
            return;
        }

        if (mRadioChannel == null) {
            mRadioChannel = radioChannel;
        }

        mRadioSessionId = radioSessionId;
        mRadioService = radioService;

        imageView.setImageBitmap(null);
        previousCoverImageChannelId = -1;

        if (radioChannel == null || previousCoverImageChannelId == radioChannel.getId()) {
            return;
        }

        mRadioChannel = radioChannel;

        final int id = radioChannel.getId();
        // cancel(true) also interrupts a running request, so an earlier channel's covers are not
        // loaded after this one.
        if (getCoverFuture != null && !getCoverFuture.isDone()) {
            getCoverFuture.cancel(true);
        }

        ImageLoader.getInstance().cancelDisplayTask(imageView);
        RadioChannelCover cover = RadioHelper.getLastChannelCoverRadioChannelCover(id);
        Bitmap bitmap = RadioHelper.getLastChannelCoverBitmap(id);
        List<RadioChannelCover> list = RadioHelper.getLastChannelRadioChannelCovers(id);
        // Uses the cache only when the cover, bitmap and list are all present. setCoverData then
        // sets radioChannelCover, which the rotation compares against.
        if (cover != null && bitmap != null && list != null) {
            setCoverData(id, bitmap, cover, list);
            imageView.setImageBitmap(bitmap);
        } else {
            // The slot id for this channel comes from preferences.
            getCoverFuture = mRadioService.getCovers(mRadioSessionId, id, null, BeatPreference.getRadioSlotId(id));
            BeatApp.getInstance().then(getCoverFuture, new CompleteCallback() {
                @Override
                @SuppressWarnings("unchecked")
                protected void onSuccess(Object result) {
                    List<RadioChannelCover> list = (List<RadioChannelCover>) result;
                    // A null or empty result stores null covers for the channel and leaves the
                    // image blank.
                    if (list == null || list.size() == 0) {
                        RadioHelper.upsertRadioChannelCovers(id, null);
                        return;
                    }
                    // Picks the first cover at random; loadCoverImage records it once its bitmap
                    // arrives.
                    radioChannelCover = list.get(BeatApp.getInstance().RANDOM.nextInt(list.size()));
                    loadCoverImage(id, radioChannelCover, list, false, false);

                }
            });
        }
    }

    final void loadCoverImage(final int radioChannelId, final RadioChannelCover radioChannelCover,
                              final List<RadioChannelCover> radioChannelCovers, boolean noDisplayOption, boolean useCrossFader) {
        // noDisplayOption wins over useCrossFader and shows the image with no animation.
        // useCrossFader alone fades over 400 ms. With both false, the default options' displayer
        // is kept.
        DisplayImageOptions.Builder options = BeatApp.getInstance().getDefaultChannelImageOptions();
        if (noDisplayOption) {
            options.displayer(new SimpleBitmapDisplayer());
        } else if (useCrossFader) {
            options.displayer(new CrossFadeBitmapDisplayer(400));
        }
        ImageLoader.getInstance().displayImage(
                ImageHelper.getAlbumCoverUrlBySize(radioChannelCover.getCoverUrl(), imageSize, imageSize),
                imageView,
                options.build(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Only a successful load is recorded, so the cache and
                        // previousCoverImageChannelId always match an image that was actually
                        // shown.
                        setCoverData(radioChannelId, loadedImage, radioChannelCover, radioChannelCovers);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        ((ImageView) view).setImageBitmap(null);
                    }
                }
        );
    }

    /**
     * Writes the bitmap, list and chosen cover to RadioHelper's per-channel cache, which
     * setRadioChannel reads the next time it binds this channel.
     */
    private void setCoverData(int radioChannelId, Bitmap loadedImage, RadioChannelCover radioChannelCover, List<RadioChannelCover> radioChannelCovers) {
        RadioHelper.upsertLastChannelCoverBitmap(radioChannelId, loadedImage);
        RadioHelper.upsertRadioChannelCovers(radioChannelId, radioChannelCovers);
        RadioHelper.upsertLastChannelCoverRadioChannelCover(radioChannelId, radioChannelCover);
        this.radioChannelCover = radioChannelCover;
        previousCoverImageChannelId = radioChannelId;
    }


    public void setDelegate(ChannelCoverImageDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The rotation is scheduled before checkNowPlayingView, which cancels it again if this
        // channel is playing or paused.
        startCoverChangeRunnable();
        EventBus.getDefault().register(this);
        checkNowPlayingView();
        if (delegate != null) {
            int channelId = -1;
            if (mRadioChannel != null && mRadioChannel.isFeedbackAllowed("impress")) {
                channelId = mRadioChannel.getId();
            }
            delegate.onAttach(channelId);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters to match the registration in onAttachedToWindow. Removing the callbacks
        // keeps a queued runnable from firing after detach.
        EventBus.getDefault().unregister(this);
        stopCoverChangeRunnable();
        if (delegate != null) {
            delegate.onDetach();
        }
    }

    public final void checkNowPlayingView() {
        // Only the app's selected radio channel can show now-playing. Every other branch,
        // including a RemoteException, resumes the rotation through hideNowPlaying.
        if (mRadioChannel != null && BeatApp.getInstance().selectedRadioChannelId == mRadioChannel.getId()) {
            IBeatPlayerService service = BeatApp.getInstance().getPlayerServiceSync();
            try {
                if (service.getPlayContext() instanceof RadioPlayContext) {
                    IBeatPlayable nowPlaying = service.getCurrentPlayable();
                    if (service.isPlaying()) {
                        isStop = false;
                        stopCoverChangeRunnable();
                        updateCoverByPlayable(nowPlaying);
                    } else if (service.isPaused()) {
                        isStop = false;
                        stopCoverChangeRunnable();
                        updateCoverByPlayable(nowPlaying);
                    } else {
                        hideNowPlaying();
                    }
                } else {
                    hideNowPlaying();
                }

            } catch (RemoteException e) {
                Log.e("RadioChannelCoverView", e.toString());
                hideNowPlaying();
            }
        } else {
            hideNowPlaying();
        }
    }

    private void hideNowPlaying() {
        isStop = true;
        startCoverChangeRunnable();
    }

    private void updateCoverByPlayable(IBeatPlayable nowPlaying) {
        if (nowPlaying == null) {
            return;
        }
        // Wraps the current track id and cover URL into a RadioChannelCover so it can pass through
        // loadCoverImage and the per-channel cache.
        RadioChannelCover cover = RadioChannelCover.getMockRadioChannelCover(nowPlaying.getTrackId(), nowPlaying.getCoverUrl());
        if (mRadioChannel != null && cover != null) {
            int id = mRadioChannel.getId();
            List<RadioChannelCover> channelCoverCache = RadioHelper.getLastChannelRadioChannelCovers(id);
            // Skipped for "artist" channels or when fewer than two covers are cached.
            // noDisplayOption swaps the image without a fade, and setCoverData then stores this
            // track cover as the channel's last cover.
            if (channelCoverCache != null && channelCoverCache.size() > 1 && !"artist".equals(mRadioChannel.getChannelType())) {
                loadCoverImage(id, cover, channelCoverCache, true, false);
            }
        }
    }

    private void startCoverChangeRunnable() {
        // Cancels any in-flight display and queued run, then waits 4500 to 6999 ms before the
        // first swap.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        removeCallbacks(channelCoverUpdateRunnable);
        postDelayed(channelCoverUpdateRunnable, BeatApp.getInstance().RANDOM.nextInt(2500) + 4500);
    }

    private void stopCoverChangeRunnable() {
        removeCallbacks(channelCoverUpdateRunnable);
    }

    /**
     * EventBus calls this by its method name on the main thread, which is why the method has no
     * callers in code.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        IBeatPlayContext context = event.getPlayContext();
        if (!(context instanceof RadioPlayContext)) return;
        final int channelId = ((RadioPlayContext) context).getChannelId();
        if (mRadioChannel == null || channelId != mRadioChannel.getId()) return;

        List<RadioChannelCover> channelCoverCache = RadioHelper.getLastChannelRadioChannelCovers(channelId);
        if (channelCoverCache == null) {
            channelCoverCache = new ArrayList<RadioChannelCover>();
        }

        // Returns without calling checkNowPlayingView when fewer than two covers are cached or the
        // channel is special, so the view's state is left as it is.
        if (channelCoverCache.size() < 2 || RadioHelper.isChannelSpecialChannel(mRadioChannel)) return;
        checkNowPlayingView();
        // When the channel is neither playing nor paused, checkNowPlayingView has already
        // restarted the rotation.
        if (isStop) return;
        removeCallbacks(channelCoverUpdateRunnable);
        ImageLoader.getInstance().cancelDisplayTask(imageView);

        // Shows the current stream's cover with a 200 ms fade. Only the cached bitmap is updated,
        // not the cover list or radioChannelCover.
        AbstractStream radioStream = ((RadioPlayContext) context).currentStream;
        if (radioStream != null) {
            ImageLoader.getInstance().displayImage(
                    ImageHelper.getAlbumCoverUrlBySize(radioStream.getCoverUrl(), imageSize, imageSize),
                    imageView,
                    BeatApp.getInstance().getDefaultChannelImageOptions()
                            .displayer(new CrossFadeBitmapDisplayer(200)).build(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            RadioHelper.upsertLastChannelCoverBitmap(channelId, loadedImage);
                        }
                    }
            );
        }
    }
}
