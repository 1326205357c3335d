/*
 * A horizontal list that can scroll itself by advancing HorizontalListView's mNextX on a short
 * repeating post. On each tick it also records impression feedback for radio channels that come
 * into view. The preference read at construction enables auto-scroll, and startAutoScroll enables
 * it as well. A touch down pauses it, and lifting the finger or becoming visible restarts it while
 * it is enabled. Impression state lives in the shared _FeedbackImpressHelperOld instance, which
 * keeps the current and previous visible channel ids between ticks.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;

import com.valrelor.beat.api.model.ImpressFeedbackModel;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.helpers._FeedbackImpressHelperOld;
import com.valrelor.beat.preference.BeatPreference;

public class BeatHorizontalListView extends HorizontalListView {

    /**
     * Gates restarting on touch up and on becoming visible. Once startAutoScroll has run it stays
     * true.
     */
    private boolean enableAutoScroll = false;
    /**
     * True while the runnable should keep reposting itself. stopAutoScroll clears it, so the next
     * tick does not repost.
     */
    private boolean inAutoScrolling = false;

    public BeatHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableAutoScroll = BeatPreference.isRadioChannelAutoScroll(context);
    }

    private Runnable autoscrollRunnable = new Runnable() {
        BeatHorizontalListView listView = BeatHorizontalListView.this;
        @Override
        public void run() {
            if (listView.getVisibility() == VISIBLE) {
                // Adds 5 to the parent's mNextX, and requestLayout lets the next layout pass apply
                // the new offset.
                listView.mNextX += 5;
                listView.requestLayout();
            }
            // Reposts every 5 ms while scrolling is on. While hidden, the list does not move, but
            // the loop and impression tracking keep running.
            if (inAutoScrolling) {
                listView.postDelayed(this, 5L);
            }

            // Record impressions for channels whose cover is visible wide enough
            _FeedbackImpressHelperOld helper = _FeedbackImpressHelperOld.getInstance();
            AdapterView view = listView;
            // Pending feedback is flushed once it grows past MAX_ITEM_COUNT entries.
            if (helper.feedbacks.size() > helper.MAX_ITEM_COUNT) {
                helper.send();
            }
            helper.currentChannelIds.clear();
            // Child i maps to adapter position first + i. For example, with first 3 and last 6
            // there are 4 children, indices 0 to 3, holding positions 3 to 6.
            int visibleCount = view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1;
            for (int i = 0; i < visibleCount; i++) {
                // An exception for one child, such as a null child or an item that is not a
                // RadioChannel, skips only that child.
                try {
                    view.getChildAt(i).getGlobalVisibleRect(helper.visibleRect);
                    // The visible width in pixels is divided by the screen density before the
                    // comparison, so a cover that is only partly scrolled in is not counted.
                    if (helper.visibleRect.width() / helper.screenDensity > _FeedbackImpressHelperOld.MIN_CHANNEL_COVER_WIDTH) {
                        RadioChannel channel = (RadioChannel) view.getItemAtPosition(view.getFirstVisiblePosition() + i);
                        helper.currentChannelIds.add(Integer.valueOf(channel.getId()));
                        // A channel that was visible on the previous tick is not recorded again.
                        // If it scrolls out and back in, it is recorded anew.
                        boolean alreadyVisible = false;
                        for (Integer previousId : helper.previousChannelIds) {
                            if (previousId.intValue() == channel.getId()) {
                                alreadyVisible = true;
                                break;
                            }
                        }
                        if (!alreadyVisible && _FeedbackImpressHelperOld.isAllowedImpressFeedback(channel)) {
                            helper.feedbacks.add(new ImpressFeedbackModel(channel.getId()));
                        }
                    }
                } catch (Exception e) {
                }
            }
            // The current ids become the baseline for the next tick's comparison.
            helper.previousChannelIds.clear();
            for (Integer currentId : helper.currentChannelIds) {
                helper.previousChannelIds.add(currentId);
            }
        }
    };

    private void startAutoScroll(boolean ignorePref) {
        enableAutoScroll = true;

        // If already running, it only enables the flag, so no second chain of posts is started.
        if (inAutoScrolling) return;

        inAutoScrolling = true;
        // Any pending tick is removed before posting, so one instance is queued, and the first
        // tick comes after 1 s.
        removeCallbacks(autoscrollRunnable);
        postDelayed(autoscrollRunnable, 1000L);
    }

    private void stopAutoScroll() {
        inAutoScrolling = false;
        removeCallbacks(autoscrollRunnable);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A finger going down pauses scrolling at once. The event still goes to the parent
            // below.
            stopAutoScroll();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && enableAutoScroll) {
            startAutoScroll(true);
        }
        return super.onTouchEvent(ev);
    }

    @Override public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && enableAutoScroll) {
            startAutoScroll(true);
        } else {
            stopAutoScroll();
        }
    }
}
