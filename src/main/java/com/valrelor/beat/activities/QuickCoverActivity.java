/*
 * Shows a compact player inside a circular cover window. It sizes and positions the circle from
 * platform dimension resources, and it wires the back, previous and next buttons. It then fills
 * the cover art, title, artist and play button from the player service. onCreate registers with
 * EventBus and with a cover-event receiver, and onDestroy unregisters both, so the two must stay
 * paired. An authentication check in onCreate chooses between a login message and the first
 * update(), and each PlayStateChangeEvent calls update() again. Closing the cover starts
 * SplashActivity and finishes this screen, while opening it lets the window show over the lock
 * screen.
 */
package com.valrelor.beat.activities;

import de.greenrobot.event.EventBus;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.widgets.CircleImageView;
import com.valrelor.beat.widgets.PlayPauseButton;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Quick Cover player screen. Provide intuitive control access to player service.
 */
public class QuickCoverActivity extends BeatActivity {
    private RelativeLayout circleMainView;
    FrameLayout playingCoverContainer;
    CircleImageView imgCoverArt;
    PlayPauseButton btnPlay;
    ImageButton btnPrev, btnNext;
    LinearLayout trackInfoContainer;
    private TextView txtTitle;
    private TextView txtArtist;
    TextView txtMessage;
    private ImageButton btnBack;
    /**
     * Loaded once in onCreate; update() starts it on gradation while the service is playing and
     * clears it otherwise.
     */
    private Animation rotateAnim;
    /**
     * Overlay whose top margin gets the same shift as circleMainView, so the two stay aligned.
     */
    private ImageView gradation;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_quick_cover);

        circleMainView = (RelativeLayout) findViewById(R.id.circle_main_view);
        playingCoverContainer = (FrameLayout) findViewById(R.id.playing_cover_container);
        imgCoverArt = (CircleImageView) findViewById(R.id.img_cover_art);
        btnPlay = (PlayPauseButton) findViewById(R.id.btn_play);
        btnPrev = (ImageButton) findViewById(R.id.btn_prev);
        btnNext = (ImageButton) findViewById(R.id.btn_next);
        trackInfoContainer = (LinearLayout) findViewById(R.id.track_info_container);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtArtist = (TextView) findViewById(R.id.txt_artist);
        txtMessage = (TextView) findViewById(R.id.txt_message);
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        gradation = (ImageView) findViewById(R.id.gradation);

        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // Linear interpolation gives a constant rotation speed instead of easing in and out on
        // each cycle.
        rotateAnim.setInterpolator(new LinearInterpolator());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
        // Must be unregistered in onDestroy; it reacts to the cover being opened or closed.
        registerReceiver(mIntentReceiver, filter);

        String deviceModel = Build.DEVICE;
        // G3 and tiger6 only shift by the window's y position
        boolean hasBottomButton = "g3".equals(deviceModel) || "tiger6".equals(deviceModel);
        // getIdentifier looks each dimension up by name in the platform's internal package at
        // runtime; it returns 0 when the name is absent, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        int res = getResources().getIdentifier("config_circle_window_height", "dimen", "com.lge.internal");
        int displayHeight = getResources().getDimensionPixelSize(res);
        res = getResources().getIdentifier("config_circle_window_y_pos", "dimen", "com.lge.internal");
        int startYOfWindow = getResources().getDimensionPixelSize(res);
        res = getResources().getIdentifier("config_circle_diameter", "dimen", "com.lge.internal");
        int diameterOfCircle = getResources().getDimensionPixelSize(res);
        
        RelativeLayout.LayoutParams paramCircleMainView = (RelativeLayout.LayoutParams) circleMainView.getLayoutParams();
        RelativeLayout.LayoutParams paramGradation = (RelativeLayout.LayoutParams) gradation.getLayoutParams();
        // other devices also center the circle vertically inside the quick window
        int topMargin = (int) Math.ceil((displayHeight - diameterOfCircle) / 2.0);
        // Margins are added to the values from the layout XML, not replaced. For example, with a
        // window y position of 100 and the 24 above, a device without bottom buttons shifts both
        // views down by 124.
        if (hasBottomButton) {
            paramCircleMainView.topMargin += startYOfWindow;
            paramGradation.topMargin += startYOfWindow;
        } else {
            paramCircleMainView.topMargin += startYOfWindow+topMargin;
            paramGradation.topMargin += topMargin+startYOfWindow;
        }
        // Setting the params again makes the changed margins take effect on the next layout pass.
        circleMainView.setLayoutParams(paramCircleMainView);
        gradation.setLayoutParams(paramGradation);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One listener serves both previous and next and branches on which view was clicked; the
        // back button has its own listener.
        View.OnClickListener moreButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Fetched synchronously; if no service is available yet, the click is silently
                // dropped.
                IBeatPlayerService service = BeatApp.getInstance().getPlayerServiceSync();
                if (service == null) {
                    return;
                }
                try {
                    if (v.equals(btnPrev)) {
                        IBeatPlayContext current = service.getPlayContext();
                        // In a radio context, index 0 means there is no earlier track, so the
                        // click does nothing; any other context always forwards to prev(true).
                        if (current != null && current instanceof RadioPlayContext) {
                            RadioPlayContext radioContext = (RadioPlayContext) current;
                            boolean morePrevEnabled = radioContext.currentIndex.get() == 0 ? false : true;
                            if (!morePrevEnabled) {
                                return;
                            }
                        }
                        service.prev(true);
                    } else if (v.equals(btnNext)) {
                        service.next();
                    }
                } catch (RemoteException e) {
                    // Failures of the remote service calls are only logged, and the click has no
                    // visible effect.
                    e.printStackTrace();
                }
            }
        };

        btnPrev.setOnClickListener(moreButtonOnClickListener);
        btnNext.setOnClickListener(moreButtonOnClickListener);

        // onSuccess receives a Boolean. True runs the first update(), and false swaps the cover
        // and track info for a login message. An error leaves the views exactly as inflated.
        UserResolver.i(this).isAuthenticated(new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(final Object data) {
                        if ((Boolean) data) {
                            update();
                        } else {
                            // need re-login
                            playingCoverContainer.setVisibility(View.GONE);
                            trackInfoContainer.setVisibility(View.GONE);
                            txtMessage.setVisibility(View.VISIBLE);
                            txtMessage.setText(R.string.qc_message_login);
                        }

                    }

                    @Override
                    public void onError(final Throwable error) {
                        // ignore
                    }
                }
        );
    }

    /**
     * Acts only on the cover event action. State 1 adds window flags to show over the lock screen,
     * go full screen and keep the screen on. State 0 starts SplashActivity and then finishes this
     * activity. A missing extra defaults to 0 and also closes the screen, and any other state
     * changes nothing.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            boolean finish = false;
            if ("com.lge.android.intent.action.ACCESSORY_COVER_EVENT".equals(action)) {
                int state = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0);
                if (state == 1) {
                    Window win = getWindow();
                    if (win != null) {
                        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } else if (state == 0) {
                    Intent splashActivity = new Intent(getApplicationContext(), SplashActivity.class);
                    startActivity(splashActivity);
                    finish = true;
                }
            }
            if (finish) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors both registrations made in onCreate; leaving either in place would keep this
        // destroyed activity referenced and receiving callbacks.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mIntentReceiver);
    }

    /**
     * Asynchronously obtains the player service and refreshes the views from its state. It runs
     * after authentication succeeds and on every play-state change, and a null service leaves the
     * screen unchanged.
     */
    final void update() {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(final IBeatPlayerService playerService) {
                if (playerService == null) {
                    return;
                }
                try {
                    if (playerService.isPlaying()) {
                        gradation.setVisibility(View.VISIBLE);
                        gradation.startAnimation(rotateAnim);
                    } else {
                        gradation.setVisibility(View.GONE);
                        gradation.clearAnimation();
                    }

                    IBeatPlayable playable = PlayerServiceHelper.getCurrentPlayableSync();
                    // A playable without a track id counts as not playing, so title, artist and
                    // art are not updated and the message is shown instead.
                    boolean playing = (playable != null && playable.getTrackId() != null);
                    if (playing) {
                        txtTitle.setText(playable.getTitle());
                        txtArtist.setText(playable.getArtist());

                        // Album art and the parental advisory flag come from a second,
                        // asynchronous track lookup. The flag is set only for available tracks,
                        // and a null track or an error keeps the previous art.
                        TrackResolver.i(QuickCoverActivity.this).getTrackByTrackId(playable.getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {

                            @Override
                            public void onSuccess(Object data) {
                                TrackContent track = (TrackContent) data;
                                if (track != null) {
                                    ImageLoader.getInstance().displayImage(track.getAlbumArtUri(), imgCoverArt);
                                    if (track.isAvailable()) {
                                        btnPlay.setNeedParentalAdvisory(track.isParentalAdvisory());
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                            }
                        });
                    }
                    IBeatPlayContext playContext = playerService.getPlayContext();
                    // show cover
                    boolean hasPlayContext = playContext != null && playing;
                    // The cover and track info appear only when there is both a play context and a
                    // track id; txtMessage always takes the opposite visibility.
                    playingCoverContainer.setVisibility(hasPlayContext ? View.VISIBLE : View.GONE);
                    trackInfoContainer.setVisibility(hasPlayContext ? View.VISIBLE : View.GONE);
                    txtMessage.setVisibility(hasPlayContext ? View.GONE : View.VISIBLE);

                    if (hasPlayContext) {
                        btnPlay.setPlayContext(playContext);
                    } else {
                        // With nothing to show, the message prompts the user to start playback.
                        txtMessage.setText(R.string.qc_message_play);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * EventBus delivers this on the main thread for each PlayStateChangeEvent, so refreshing here
     * is safe for the views.
     */
    public void onEventMainThread(Events.PlayStateChangeEvent e) {
        update();
    }
}
