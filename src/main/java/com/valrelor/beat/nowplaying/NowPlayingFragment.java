/*
 * Abstract base for now-playing screens hosted by NowPlayingActivity, whose subclasses supply the
 * play context they display. onCreate registers the fragment on the default EventBus and builds
 * cross-fading image options, and onResume starts the progress bar and asks the player service for
 * its running context, closing the host activity when the service is missing, fails or runs a
 * different context. Subclasses assign toolbar and trackViewPager before calling initToolbar and
 * initStreamPager, and call toastForHeartUsage to show the heart notice once per play context.
 */
package com.valrelor.beat.nowplaying;

import de.greenrobot.event.EventBus;
import com.valrelor.beat.activities.CrewMembership;


import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.CrossFadeBitmapDisplayer;
import com.valrelor.beat.widgets.TrackProgressBar;
import com.valrelor.beat.widgets.radio.TrackStreamPager;
import com.valrelor.beat.widgets.toolbar.NowPlayingToolbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public abstract class NowPlayingFragment extends BeatFragment
{
    protected NowPlayingActivity activity;
    protected DisplayImageOptions options;
    protected TrackStreamPager trackViewPager;
    protected TrackProgressBar pagerTrackProgressBar;
    protected NowPlayingToolbar toolbar;

    /**
     * The context this screen shows; onResume compares it with the service's running context and
     * toastForHeartUsage uses its id as the once-per-context key.
     */
    protected abstract IBeatPlayContext getPlayContext();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration happens before the host check, so it stays in place even when the host is
        // finished below, until onDestroy unregisters it.
        EventBus.getDefault().register(this);
        if (getActivity() != null)
        {
            // With any other host, activity and options stay null; onEventMainThread checks
            // activity for null before using it.
            if (!(getActivity() instanceof NowPlayingActivity))
            {
                getActivity().finish();
                return;
            }
            activity = (NowPlayingActivity) getActivity();
            DisplayImageOptions.Builder optionsBuilder = ImageHelper.getDisplayImageOptions();
            // Not clearing the view and not delaying keeps the old artwork visible while the new
            // one loads, then the 500 ms cross-fade replaces it.
            optionsBuilder.resetViewBeforeLoading(false);
            optionsBuilder.delayBeforeLoading(0);
            options = optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new CrossFadeBitmapDisplayer(500))
                    .build();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Null until a subclass creates the bar; start here is paired with stop in onPause.
        if (pagerTrackProgressBar != null)
            pagerTrackProgressBar.start();

        // The listener runs once the service connection is available, so the check happens after
        // onResume has returned.
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService playerService) {
                IBeatPlayContext now = getPlayContext();
                if (now != null) {
                    try {
                        // While a radio context is playing a video ad, the match check is skipped
                        // and the screen stays open.
                        if (now instanceof RadioPlayContext && BeatApp.videoAdPlaying) {
                            return;
                        }
                        if (playerService == null) {
                            activity.finish();
                            return;
                        }
                        IBeatPlayContext running = playerService.getPlayContext();
                        // A different or absent running context means this screen shows stale
                        // playback, so the host is finished; the match relies on the context's
                        // equals.
                        if (running == null || !running.equals(now)) {
                            activity.finish();
                        }
                    } catch (RemoteException e) {
                        // A failed remote call is treated like a mismatch and closes the screen.
                        e.printStackTrace();
                        activity.finish();
                    }
                }
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (pagerTrackProgressBar != null)
            pagerTrackProgressBar.stop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected final void initToolbar()
    {
        // The activity field is read at click time, so a null activity makes the back button do
        // nothing.
        final NowPlayingFragment fragment = this;
        toolbar.setBackButtonOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (fragment.activity != null) fragment.activity.finish();
            }
        });
    }

    protected final void initStreamPager()
    {
        // Disabling clipping lets neighbouring pages draw into the padding, and the offscreen
        // limit of 3 keeps three pages on each side attached.
        trackViewPager.setClipToPadding(false);
        trackViewPager.setPageMargin(ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_MARGIN"));
        trackViewPager.setOffscreenPageLimit(3);
        trackViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // position 1.0 --0-- 1.0
                float one = Math.abs(Math.abs(position) - 1.0f);
                // Worked values: position 0 gives one = 1 and alpha 1.04, position ±0.5 gives
                // 0.54, position ±1 gives 0.04, and position ±2 gives 1.04 again.
                page.setAlpha(0.04f + one);
            }
        });
    }

    /**
     * Sends a seek command of +15000 or -15000 ms to BeatPlaybackService through an explicit
     * intent, then toasts the matching skip or rewind text.
     */
    public void onEventMainThread(Events.TempForwardBackwardMusicEvent event) {
        if (activity != null) {
            Intent intent = new Intent(getActivity(), BeatPlaybackService.class);
            intent.setAction("com.valrelor.beat.playservicecmd.seek");
            intent.putExtra("play_service_seek_n_key", event.isForward() ? 15000 : -15000);
            activity.startService(intent);

            int resId = event.isForward() ? R.string.skip_fifteen_seconds : R.string.rewind_fifteen_seconds;
            Toast.makeText(activity, getString(resId), Toast.LENGTH_SHORT).show();
        }
    }

    protected final void toastForHeartUsage(TrackContent track) {
        // Crew users return before the preference is touched, so their plays never record a
        // context.
        if (CrewMembership.isCrewUser()) return;
        String lastTrackId = BeatPreference.getLastHeartPlayedItemUniqueId();
        IBeatPlayContext context = getPlayContext();
        // Without a play context the key is the empty string, and an empty stored id never counts
        // as a match.
        String guide = (context != null) ? context.getContextId().toString() : "";

        // Example: stored id "" and guide "A" stores "A" and shows the toast; a later call with
        // "A" returns here.
        if (!TextUtils.isEmpty(lastTrackId) && guide.equals(lastTrackId))
            return;

        // The key is saved before the bought and attached checks, so a bought track or a detached
        // fragment still marks this context as done and no toast follows for it.
        BeatPreference.setLastHeartPlayedItemUniqueId(guide);

        if (track != null && track.isBought()) return;

        // getString needs an attached fragment, so the toast is skipped when the fragment is
        // detached.
        if (!isAdded()) return;

        ToastContent heartToast = new ToastContent(ToastContent.TYPE.PLAY_WITH_HEART);
        heartToast.title = getString(R.string.heart_decrease_when_selected_song_played_a_minute);
        BeatToastDialog.showToast(heartToast);
    }
}
