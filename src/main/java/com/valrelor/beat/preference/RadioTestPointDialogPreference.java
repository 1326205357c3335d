/*
 * Shows a radio test point fetched from RadioService in a dialog, with buttons that shift its time
 * and counter values on the server. Every request first fetches a radio session id, then chains
 * the get or put call through BeatApp's then with a CompleteCallback. onBindDialogView finds the
 * text views, wires the buttons and finally calls loadRadioTestPoints, which caches the result in
 * radioTestPoint and fills the views. Each button edits that cached object in place and sends it
 * with putTestPoint. On success it shows a toast and reloads, so the dialog shows what the server
 * returns after the change.
 */
package com.valrelor.beat.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.widgets.BeatToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RadioTestPointDialogPreference extends DialogPreference {

    /**
     * Created once in the constructor and reused by every request the dialog makes.
     */
    final RadioService radioService;
    /**
     * The last test point loaded from the server. It is null until the first load succeeds, which
     * is why each button returns early while it is null.
     */
    RadioService.RadioTestPoint radioTestPoint;

    TextView txtCoolTime;
    TextView txtWelcomeDa;
    TextView txtInstreamAudio;
    TextView txtInstreamVideo;

    /**
     * Shared by all instances. It shows only the day of month and the time, in the default time
     * zone, since none is set on the format.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd HH:mm:ss", Locale.KOREA);

    public RadioTestPointDialogPreference(Context context, AttributeSet attrs) {
        // Passes -1 as the default style to the three-argument constructor.
        this(context, attrs, -1);
    }

    public RadioTestPointDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Nothing is written to SharedPreferences; the dialog only reads and writes through
        // RadioService.
        setPersistent(false);
        setDialogLayoutResource(R.layout.layout_radio_test_point_dialog);
        radioService = new RadioService(BeatApp.getInstance());

    }

    /**
     * Fetches the session id, then the test point for that id; the second request starts only
     * after the first succeeds. Its callback writes to all four text views, so it must run after
     * onBindDialogView has found them.
     */
    final void loadRadioTestPoints() {

        final RadioTestPointDialogPreference preference = this;

        BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback() {
            @Override
            protected void onSuccess(Object result) {
                String sessionId = (String) result;

                BeatApp.getInstance().then(radioService.getTestPoint(sessionId), new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object result) {
                        RadioService.RadioTestPoint radioTestPoint = (RadioService.RadioTestPoint) result;
                        preference.radioTestPoint = radioTestPoint;

                        // A null time shows a fixed placeholder text instead of a formatted date.
                        if (radioTestPoint.coolTime != null) {
                            txtCoolTime.setText(dateFormat.format(radioTestPoint.coolTime));
                        } else {
                            txtCoolTime.setText("없음");
                        }

                        if (radioTestPoint.welcomeDisplay != null) {
                            txtWelcomeDa.setText(dateFormat.format(radioTestPoint.welcomeDisplay));
                        } else {
                            txtWelcomeDa.setText("없음");
                        }

                        // Both counters are ints, shown as plain numbers.
                        txtInstreamAudio.setText(String.valueOf(radioTestPoint.instreamAudio));
                        txtInstreamVideo.setText(String.valueOf(radioTestPoint.instreamVideo));
                    }
                });
            }
        });

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final RadioTestPointDialogPreference preference = this;

        // Each text view must be found before loadRadioTestPoints runs at the end of this method,
        // since the load callback writes to all four.
        txtCoolTime = (TextView) view.findViewById(R.id.txt_ad_cool_time);
        view.findViewById(R.id.btn_ad_adjust_cool_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preference.radioTestPoint == null) {
                    return;
                }

                // The Calendar's time zone does not change the instant: subtracting minutes from
                // the current millis gives the same moment in any zone. Example: a current time of
                // 12:00:00 becomes 11:53:00.
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                now.setTimeInMillis(new Date().getTime());
                now.add(Calendar.MINUTE, -7);
                Date adjustedCoolTime = new Date(now.getTimeInMillis());

                // The cached object is changed before the request is sent, so the new value stays
                // in it until the next load replaces it.
                preference.radioTestPoint.coolTime = adjustedCoolTime;

                BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object result) {
                        final String sessionId = (String) result;
                        BeatApp.getInstance().then(radioService.putTestPoint(sessionId, preference.radioTestPoint), new CompleteCallback() {
                            @Override
                            protected void onSuccess(Object result) {
                                // Reloading after a successful put refreshes both the cache and
                                // the shown values from the server.
                                BeatToast.showInfo("Updated.");
                                preference.loadRadioTestPoints();
                            }
                        });
                    }
                });
            }
        });

        view.findViewById(R.id.btn_ad_adjust_welcome_da_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preference.radioTestPoint == null) {
                    return;
                }

                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                now.setTimeInMillis(new Date().getTime());
                // Same steps as the cool-time button, but ten minutes back: 12:00:00 becomes
                // 11:50:00.
                now.add(Calendar.MINUTE, -10);
                Date adjustedWelcomeDisplay = new Date(now.getTimeInMillis());

                preference.radioTestPoint.welcomeDisplay = adjustedWelcomeDisplay;

                BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object result) {
                        final String sessionId = (String) result;
                        BeatApp.getInstance().then(radioService.putTestPoint(sessionId, preference.radioTestPoint), new CompleteCallback() {
                            @Override
                            protected void onSuccess(Object result) {
                                BeatToast.showInfo("Updated.");
                                preference.loadRadioTestPoints();
                            }
                        });
                    }
                });
            }
        });

        txtWelcomeDa = (TextView) view.findViewById(R.id.txt_ad_welcome_display);

        // Changes no field; it re-sends the cached test point as loaded and then reloads.
        view.findViewById(R.id.btn_ad_adjust_channel_video_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preference.radioTestPoint == null) {
                    return;
                }

                BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object result) {
                        final String sessionId = (String) result;
                        BeatApp.getInstance().then(radioService.putTestPoint(sessionId, preference.radioTestPoint), new CompleteCallback() {
                            @Override
                            protected void onSuccess(Object result) {
                                BeatToast.showInfo("Updated.");
                                preference.loadRadioTestPoints();
                            }
                        });
                    }
                });
            }
        });

        view.findViewById(R.id.btn_ad_adjust_instream_audio_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preference.radioTestPoint == null) {
                    return;
                }

                // Subtracts 3600 from the audio value, and a result at or below zero is replaced
                // by its absolute value. Example: 5000 gives 1400, 2000 gives -1600 and stores
                // 1600, and 3600 gives 0.
                int adjustedInstreamAudio = preference.radioTestPoint.instreamAudio - 3600;

                if (adjustedInstreamAudio > 0) {
                    preference.radioTestPoint.instreamAudio = adjustedInstreamAudio;
                } else {
                    preference.radioTestPoint.instreamAudio = Math.abs(adjustedInstreamAudio);
                }

                // The video value also drops by 3600, but only when the result stays above zero;
                // otherwise it is left as it was, so 3000 stays 3000.
                int adjustedInstreamVideo = preference.radioTestPoint.instreamVideo - 3600;

                if (adjustedInstreamVideo > 0) {
                    preference.radioTestPoint.instreamVideo = adjustedInstreamVideo;
                }

                BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object result) {
                        final String sessionId = (String) result;
                        BeatApp.getInstance().then(radioService.putTestPoint(sessionId, preference.radioTestPoint), new CompleteCallback() {
                            @Override
                            protected void onSuccess(Object result) {
                                BeatToast.showInfo("Updated.");
                                preference.loadRadioTestPoints();
                            }
                        });
                    }
                });
            }
        });

        txtInstreamAudio = (TextView) view.findViewById(R.id.txt_ad_instream_audio);

        view.findViewById(R.id.btn_ad_adjust_instream_video_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preference.radioTestPoint == null) {
                    return;
                }

                // Subtracts 10800 from the video value. When the result would be zero or less,
                // nothing is changed or sent. Example: 12000 becomes 1200 and is sent, while 10800
                // is ignored.
                int adjustedInstreamVideo = preference.radioTestPoint.instreamVideo - 10800;

                if (adjustedInstreamVideo > 0) {
                    preference.radioTestPoint.instreamVideo = adjustedInstreamVideo;

                    BeatApp.getInstance().then(radioService.getRadioSessionId(), new CompleteCallback() {
                        @Override
                        protected void onSuccess(Object result) {
                            final String sessionId = (String) result;
                            BeatApp.getInstance().then(radioService.putTestPoint(sessionId, preference.radioTestPoint), new CompleteCallback() {
                                @Override
                                protected void onSuccess(Object result) {
                                    BeatToast.showInfo("Updated.");
                                    preference.loadRadioTestPoints();
                                }
                            });
                        }
                    });
                }
            }
        });

        txtInstreamVideo = (TextView) view.findViewById(R.id.txt_ad_instream_video);

        // Runs last, after every text view is bound, so the load callback can fill them.
        loadRadioTestPoints();
    }
}
