/*
 * Keeps a single, app-wide page list of radio streams for one channel. Caption pseudo-streams sit
 * directly before the stream they belong to. addAll loads a channel's streams and inserts
 * captions, addVeryNext inserts a single stream, and turnOnCaption and turnOffCaption rebuild the
 * list and return where the current stream now sits. List changes happen under a private lock, and
 * each one calls notifyDataSetChanged, which, because of POSITION_NONE, rebuilds every page. The
 * public fields carry channel, session and skip state for callers.
 */
package com.valrelor.beat.adapters;

import com.valrelor.beat.helpers.TrackHelper;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events.PagerItemAddedAtEvent;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.AbstractStream;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.helpers.TrackHelper.CAPTION_TYPE;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.widgets.radio.RadioStreamView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class RadioPagerAdapter extends PagerAdapter {
    /**
     * Created lazily from the application context, so it outlives any single activity.
     */
    private static RadioPagerAdapter instance;

    /**
     * Guards changes to streams. getCount, getItem and instantiateItem read the list without it.
     */
    private final Object lock = new Object();

    public RadioChannel channel;
    public String radioSessionId;
    public List<String> channelBackgroundImageUrls;
    private List<AbstractStream> streams;

    public boolean isFastSkipping = false;
    public RadioChannelPlayParameters lastPlayedParameter = null;
    public long lastSkipAt = -1;
    public Handler handler;
    /**
     * Only clears isFastSkipping. Scheduling it, for instance on handler, is left to callers.
     */
    public Runnable fastSkippingTimeOutRunnable = new Runnable () {
        @Override
        public void run() {
            isFastSkipping = false;
        }
    };
    public int lastPosition = 0;
    public boolean wasBackward = false;
    private Context context;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized RadioPagerAdapter getInstance() {
        if (instance == null) {
            instance = new RadioPagerAdapter(BeatApp.getInstance());
        }
        return instance;
    }

    private RadioPagerAdapter(Context context) {
        this.context = context;
        this.streams = new ArrayList<AbstractStream>();
        this.lastSkipAt = -1;
        this.isFastSkipping = false;
        this.lastPosition = 0;
        // The Handler binds to the Looper of the thread that first calls getInstance.
        this.handler = new Handler();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return streams.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Inflated with the container as parent so layout params apply, but not attached. The page
        // is added explicitly below.
        View view = LayoutInflater.from(context).inflate(R.layout.radio_stream_page_item, container, false);

        AbstractStream abstractStream = streams.get(position);
        // A null entry yields no page view and adds nothing to the container.
        if(abstractStream == null)
            return null;
        RadioStreamView streamView = (RadioStreamView) view.findViewById(R.id.radio_album_view);
        streamView.setStream(channel, abstractStream, radioSessionId);
        view.setTag(position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void addVeryNext(AbstractStream abstractStream, int currentPosition) {
        synchronized (lock) {
            // Insertion at currentPosition pushes the stream that was there, and every later one,
            // one step right, so the new stream becomes the page at currentPosition. The event is
            // posted after the lock is released.
            streams.add(currentPosition, abstractStream);
        }
        EventBus.getDefault().post(new PagerItemAddedAtEvent(abstractStream, currentPosition));
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends AbstractStream> abstractStreams, RadioChannel radioChannel, boolean replace) {
        // A null channel is ignored and the list is left unchanged.
        if (radioChannel == null)
            return;
        // Streams for a different channel id are dropped unless replace is set. replace only lifts
        // this check: existing streams stay and the new ones are appended.
        if (channel != null && channel.getId() != radioChannel.getId() && !replace)
            return;
        // An episode of -1 on the incoming channel inherits the episode of the channel already
        // held.
        if (channel != null && -1 == radioChannel.getEpisode())
            radioChannel.setEpisode(channel.getEpisode());
        channel = radioChannel;
        // Captions are expanded only when the first element is a RadioStream, and then every
        // element is cast to RadioStream.
        if (abstractStreams.size() > 0 && abstractStreams.iterator().next() instanceof RadioStream) {
            List<AbstractStream> added = new ArrayList<AbstractStream>();
            boolean needVoiceCaption = BeatPreference.isRadioNarrationEnabled(channel.getId());
            for (AbstractStream s : abstractStreams) {
                RadioStream stream = (RadioStream) s;
                // The order per stream is voice caption (only when narration is enabled for the
                // channel), then video caption, then the stream itself. Example: A with both
                // captions and B with none gives [voiceA, videoA, A, B].
                if (stream.hasVoiceCaption() && needVoiceCaption) {
                    added.add(TrackHelper.getCaptionStream(stream, channel, CAPTION_TYPE.VOICE));
                }
                if (stream.hasVideoCaption()) {
                    added.add(TrackHelper.getCaptionStream(stream, channel, CAPTION_TYPE.VIDEO));
                }
                added.add(stream);
            }
            abstractStreams = added;
        }
        synchronized (lock) {
            streams.addAll(abstractStreams);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (lock) {
            streams.clear();
        }
        notifyDataSetChanged();
    }

    public AbstractStream getItem(int position) {
        // Out-of-range or negative positions return null instead of throwing.
        if (streams == null || position < 0 || position >= streams.size())
            return null;
        return streams.get(position);
    }

    /**
     * Rebuilds the list with a voice caption before each stream that has one. It does not check
     * for captions already present or for the narration preference, and it casts every entry to
     * RadioStream. It returns position plus the captions added up to and including that stream.
     * Example: streams [s0, s1, s2] with captions on s0 and s2, and position 2, give [c0, s0, s1,
     * c2, s2] and return 4.
     */
    public int turnOnCaption(int position) {
        List<AbstractStream> result = new ArrayList<AbstractStream>();
        int addedCaptionCount = 0;
        int resultPosition = position;
        synchronized (lock) {
            for (int i = 0; i < streams.size(); i++) {
                RadioStream stream = (RadioStream) streams.get(i);
                if (stream.hasVoiceCaption()) {
                    result.add(TrackHelper.getCaptionStream(stream, channel, CAPTION_TYPE.VOICE));
                    addedCaptionCount++;
                }
                if (i == position)
                    resultPosition += addedCaptionCount;
                result.add(stream);
            }
            streams = result;
            notifyDataSetChanged();
        }
        return resultPosition;
    }

    /**
     * Removes every voice caption and keeps video captions. i is counted before the check, so when
     * it equals position, removed holds the captions among the first position entries. Example:
     * [c0, s0, s1, c2, s2] with position 4 removes two captions and returns 2, which is s2's new
     * index. Position 0 is returned unchanged.
     */
    public int turnOffCaption(int position) {
        int resultPosition = position;

        synchronized (lock) {
            int i = 0;
            int removed = 0;
            Iterator<AbstractStream> iterator = streams.iterator();
            while (iterator.hasNext()) {
                i++;
                RadioStream stream = (RadioStream) iterator.next();
                if (stream.isVoiceCaption()) {
                    iterator.remove();
                    removed++;
                }
                if (i == position) {
                    resultPosition -= removed;
                }
            }
            notifyDataSetChanged();
        }
        return resultPosition;
    }

    /**
     * Receives the stream's new index after a caption toggle, as computed by turnOnCaption or
     * turnOffCaption.
     */
    public interface ToggleCaptionListener {
        public void whenFinished(int newPosition);
    }
}
