/*
 * Hosts the now-playing screen: it reads a mode and id extras from the launching intent, builds
 * the matching track fragment and adds or replaces it in the container, and finishes when no
 * fragment can be built. The companion object builds intents carrying those extras. When no
 * recently shown activity is found, it launches the home screen and the now-playing screen
 * together. The chosen fragment and mode live in companion fields, so every instance shares them
 * and they persist until the next onCreate overwrites them. EventBus subscription runs from
 * onCreate to onDestroy, and its events gate the welcome display ad and the audio ad dialog.
 */
package com.valrelor.beat.activities

import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.unregister

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.FrameLayout
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events.InstreamDaWidgetVisibilityChangeEvent
import com.valrelor.beat.Events.RequestAudioCpcDialog
import com.valrelor.beat.Events.WelcomeDAExposed
import com.valrelor.beat.R
import com.valrelor.beat.fragments.BeatFragment
import com.valrelor.beat.helpers.FullScreenDisplayAdHelper
import com.valrelor.beat.helpers.ViewSizeHelper
import com.valrelor.beat.helpers.ga.GAHelper
import com.valrelor.beat.helpers.ga.GAStateMachine
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.home.HomeActivity
import com.valrelor.beat.nowplaying.GlobalTrackFragment
import com.valrelor.beat.nowplaying.MixTrackFragment
import com.valrelor.beat.nowplaying.RadioTrackFragment
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.utils.ScreenObserver
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.widgets.VideoAdPanel
import de.greenrobot.event.EventBus

class NowPlayingActivity : BeatVideoAdActivity() {
    override fun onStart() {
        super.onStart()
        // gaState is assigned in onCreate, which runs before this. Resetting on every start makes
        // the state path begin again from the now-playing state, also when returning from another
        // screen.
        gaState.resetMachineState()
        gaState.transition(GAValue.STATE.NOWPLAYING)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The players' square track tile, read by their pagers and track views.
        if (!ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_TRACK_ITEM_SIZE")) {
            // The size is 80% of the display width, so a 1080 px wide screen stores 864. It is
            // written only when absent, so the first value in the process is kept.
            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_TRACK_ITEM_SIZE", ScreenUtil.getDisplaySize().x * 0.8f)
        }
        setContentView(R.layout.activity_now_playing)
        overridePendingTransition(R.anim.fade_in_slide_in_right, -1)
        // Paired with unregister in onDestroy.
        register()
        gaState = GAStateMachine()
        findViewById(R.id.fragment_container_now_playing) as FrameLayout
        videoAdPanel = findViewById(R.id.activity_now_playing_video_ad_panel) as VideoAdPanel
        initializeVideoAdPanel()
        val ft = supportFragmentManager.beginTransaction()
        // An intent with no extras at all ends the activity in the outer else branch.
        val b = intent?.getExtras()
        if (b != null) {
            // When "mode" is absent, sMode keeps the value left by the previous instance, or
            // MODE_RADIO if none ran before.
            if (b.containsKey("mode")) {
                sMode = b.getInt("mode", MODE_RADIO)
            }
            // Cleared so a fragment from an earlier instance is not reused when this mode lacks
            // its required extras.
            sFragment = null
            if (sMode == MODE_RADIO) {
                sFragment = RadioTrackFragment()
            } else if (sMode == MODE_MIX) {
                sFragment = MixTrackFragment()
            } else if (sMode == MODE_TRACK) {
                // Track ids take precedence over playable ids, and a missing title becomes an
                // empty string.
                if (b.containsKey(TAG_TRACK_IDS)) {
                    sFragment = GlobalTrackFragment.newInstanceWithTrackIds(b.getStringArrayList(TAG_TRACK_IDS), if (b.containsKey(TAG_TITLE)) b.getString(TAG_TITLE) else "")
                } else if (b.containsKey(TAG_PLAYABLE_IDS)) {
                    sFragment = GlobalTrackFragment.newInstanceWithMediaIds(b.getLongArray(TAG_PLAYABLE_IDS), if (b.containsKey(TAG_TITLE)) b.getString(TAG_TITLE) else "")
                }
            } else if (sMode == MODE_ALBUM) {
                if (b.containsKey(TAG_ALBUM_ID)) {
                    sFragment = GlobalTrackFragment.newInstanceWithAlbumId(b.getString(TAG_ALBUM_ID))
                } else if (b.containsKey(TAG_MEDIA_ALBUM_ID)) {
                    sFragment = GlobalTrackFragment.newInstanceWithLocalAlbumId(b.getLong(TAG_MEDIA_ALBUM_ID))
                }
            } else if (sMode == MODE_LOCAL_ARTIST) {
                // This mode needs both extras; with either one missing, no fragment is built.
                if (b.containsKey(TAG_PLAYABLE_IDS) && b.containsKey(TAG_ARTIST_ID)) {
                    sFragment = GlobalTrackFragment.newInstanceWithLocalArtist(b.getLongArray(TAG_PLAYABLE_IDS), b.getString(TAG_ARTIST_ID))
                }
            }
            // A mode outside the five constants, or a mode missing its id extras, leaves sFragment
            // null here.
            if (sFragment == null) {
                finish()
            }
            if (sFragment != null) {
                // The fragment's class name serves as its tag. If a fragment with that tag is
                // already registered, replace swaps in the new instance instead of stacking a
                // second one.
                if (supportFragmentManager.findFragmentByTag(sFragment!!.className) == null) {
                    ft.add(R.id.fragment_container_now_playing, sFragment, sFragment!!.className)
                } else {
                    ft.replace(R.id.fragment_container_now_playing, sFragment, sFragment!!.className)
                }
                try {
                    // Allows the commit even after state has been saved, at the cost of the
                    // transaction not being restored.
                    ft.commitAllowingStateLoss()
                } catch (e: Exception) {
                }

            } else { // nothing active now, just finish.
                if (isShowing()) {
                    this.finish()
                }
            }
        } else {
            this.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is only ever set to true by WelcomeDAExposed, so the welcome ad is requested on
        // every resume until that event arrives.
        if (!isSkipWelcomeDisplay) {
            FullScreenDisplayAdHelper.getInstance().pullAndShowWelcomeDA()
        }
        // Reported on every resume, using the machine that onStart reset.
        GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.TERMINAL))
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregister()
    }

    override fun onBackPressed() {
        // The radio fragment decides whether back leaves the screen. A false return from
        // callOnBackPressed keeps the activity open.
        if (sFragment is RadioTrackFragment) {
            if ((sFragment as RadioTrackFragment).callOnBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    fun onEventMainThread(e: RequestAudioCpcDialog?) {
        // The sticky event is removed first, so the same request is not redelivered even when no
        // dialog is shown.
        EventBus.getDefault().removeStickyEvent(RequestAudioCpcDialog::class.java)
        if (e != null && e.getAd() != null && !BeatPreference.isGlobalVersion()) {
            // The dialog appears only when the welcome ad is not visible and this activity is the
            // one recorded as the last to execute an ad. The global version never shows it.
            if (FullScreenDaActivity.isWelcomeDAVisible ||
                !localClassName.equals(BeatApp.lastExecutedAdActivity)) {
                // do nothing
            } else {
                // The in-stream widget is hidden before the dialog opens.
                EventBus.getDefault().post(InstreamDaWidgetVisibilityChangeEvent(View.INVISIBLE, 0))
                showAudioDialog(e)
            }
        }
    }

    override fun finish() {
        super.finish()
        // Applies to every finish call, giving a slide-out exit that mirrors the slide-in used in
        // onCreate.
        overridePendingTransition(-1, R.anim.fade_out_slide_out_right)
    }

    fun onEventMainThread(e: WelcomeDAExposed) {
        isSkipWelcomeDisplay = true
    }

    companion object {
        const val TAG_TITLE: String = "title"
        const val MODE_RADIO: Int = 0
        const val MODE_MIX: Int = 1
        const val MODE_TRACK: Int = 2
        const val MODE_ALBUM: Int = 3
        const val MODE_LOCAL_ARTIST: Int = 4
        const val TAG_TRACK_IDS: String = "track_ids"
        const val TAG_PLAYABLE_IDS: String = "playable_ids"
        const val TAG_ALBUM_ID: String = "album_id"
        const val TAG_ARTIST_ID: String = "artist_id"
        const val TAG_MEDIA_ALBUM_ID: String = "media_album_id"
        /**
         * onBackPressed reads this field, so it reflects the fragment chosen by the most recent
         * onCreate.
         */
        private var sFragment: BeatFragment? = null
        private var sMode = NowPlayingActivity.MODE_RADIO

        public fun start(context: BeatActivity, mode: Int) {
            val intent = getNowPlayingIntent(context, mode)
            context.startActivity(intent)
        }

        public fun getNowPlayingIntent(context: Context?, mode: Int): Intent {
            val intent: Intent
            // With a null context, the intent is built against the application instance.
            if (context == null) {
                intent = Intent(BeatApp.getInstance(), NowPlayingActivity::class.java)
            } else {
                intent = Intent(context, NowPlayingActivity::class.java)
            }
            intent.putExtra("mode", mode)
            // If this activity is already on top, single top reuses it instead of creating
            // another.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }

        public fun getHomeIntent(): Intent {
            // NEW_TASK is added because this intent is started from the application instance and
            // not from an activity.
            return HomeActivity.getIntent(BeatApp.getInstance()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }

        public fun startRadioPlayContextActivity() {
            val context = ScreenObserver.getRecentShownActivity() as FragmentActivity?
            val nowPlayingIntent = getNowPlayingIntent(context, NowPlayingActivity.MODE_RADIO)
            if (context == null) {
                // With no recent activity, home is placed under now-playing, so going back from
                // now-playing lands on home.
                BeatApp.getInstance().startActivities(arrayOf(getHomeIntent(), nowPlayingIntent))
            } else {
                context.startActivity(nowPlayingIntent)
            }
        }

        public fun startGlobalTrackPlayContextActivity(trackIds: java.util.ArrayList<String>, title: String?) {
            val context = ScreenObserver.getRecentShownActivity() as FragmentActivity?
            val nowPlayingIntent = getNowPlayingIntent(context, NowPlayingActivity.MODE_TRACK)
                    .putExtra(NowPlayingActivity.TAG_TRACK_IDS, trackIds)
            // The title is optional. When it is left out, onCreate passes an empty string to the
            // fragment.
            if (title != null) {
                nowPlayingIntent.putExtra(NowPlayingActivity.TAG_TITLE, title)
            }
            if (context == null) {
                BeatApp.getInstance().startActivities(arrayOf(getHomeIntent(), nowPlayingIntent))
            } else {
                context.startActivity(nowPlayingIntent)
            }
        }

        public fun getGlobalTrackPlayIntent(trackIds: java.util.ArrayList<String>, title: String?): Intent {
            // Only builds the intent, with the same extras as startGlobalTrackPlayContextActivity,
            // and leaves starting it to the caller.
            val intent = getNowPlayingIntent(ScreenObserver.getRecentShownActivity() as FragmentActivity?, MODE_TRACK).putExtra(TAG_TRACK_IDS, trackIds)
            if (title != null) {
                intent.putExtra(TAG_TITLE, title)
            }
            return intent
        }
    }

    /**
     * Per instance, so a new instance requests the welcome ad again until it receives
     * WelcomeDAExposed.
     */
    private var isSkipWelcomeDisplay: Boolean = false
}
