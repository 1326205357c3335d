package com.valrelor.beat.widgets;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

/**
 * Links the container to the radio views in its parent and positions the seek bar. Until this runs
 * with a parent, no screen mode switch happens.
 */
public final class ShowChannelVideoContainer$8 implements Runnable
{
    final ShowChannelVideoContainer container;

    public ShowChannelVideoContainer$8(ShowChannelVideoContainer container)
    {
        this.container = container;
    }

    public final void run()
    {
        ViewGroup viewgroup = (ViewGroup)container.getParent();
        if (viewgroup == null)
        {
            // Without a parent, the flag blocks both screen runnables. View references from an
            // earlier run are kept.
            container.isParentsElementsInit.set(false);
        } else
        {
            container.playerControl = viewgroup.findViewById(R.id.fragment_radio_track_play_controller);
            container.trackPager = viewgroup.findViewById(R.id.fragment_radio_track_pager);
            container.progressBar = viewgroup.findViewById(R.id.pager_track_progress_bar);
            container.channelDisplayAdWidget = (ChannelDisplayAdWidget)viewgroup.findViewById(R.id.fragment_radio_track_channel_da);
            container.isParentsElementsInit.set(true);
        }
        if (container.playerControl != null)
        {
            container.playerControl.clearAnimation();
            ((Activity)container.getContext()).runOnUiThread(new Runnable() {

                public final void run()
                {
                    // place the seek bar just above the track progress bar
                    RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams)container.seekBarContainer.getLayoutParams();
                    // If toPx(10F) gives 30 and the progress bar is 12 px high, the bottom margin
                    // is 36. The alpha is set to 0 so the seek bar only appears through
                    // fullScreenRunnable's fade-in.
                    layoutparams.bottomMargin = ScreenUtil.toPx(10F) + container.progressBar.getHeight() / 2;
                    container.seekBarContainer.setLayoutParams(layoutparams);
                    container.seekBarContainer.setAlpha(0.0F);
                }

            });
        }
    }

}
