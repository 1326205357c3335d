/*
 * Runs a popup where the user records, plays back, uploads and deletes a short voice caption for
 * one track of a mix, and moves to the previous or next track of the list it was opened with.
 * Recording is a chain of messages on one Handler: a three-second countdown, recorder setup,
 * start, a tick once a second up to sixty seconds, then stop and upload, with message 255 as the
 * failure exit. cleanup() is the shared reset of recorder, player and controls, used before each
 * recording, on failure, after delete and on dismiss. onCreateView binds the views, loads the
 * track and wires the buttons, and the prev/next buttons call it again for the new track.
 * createVoiceCaptionDialog stops the current music and shows the popup with its arguments.
 */
package com.valrelor.beat.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.MixTrack;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.BeatDialogFragment;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.MediaPlayerCompat;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Needs the arguments "mix_track" and "mix_tracks", which createVoiceCaptionDialog puts in its
 * Bundle; onCreate throws when no arguments are set.
 */
public class VoiceCaptionRecordPopupDialog extends BeatDialogFragment {

    protected TextView txtCountDown;

    protected ImageView imgControlBg;

    protected ImageView imgControlBgRing;

    protected ImageView imgVoiceControl;

    protected ImageView btnRemove;

    protected ImageView albumIV;

    protected TextView txtTrack;

    protected TextView txtArtist;

    protected TextView txtRecDuration;

    /**
     * Drives the record state machine through message codes 240 to 247 and 255. Each step posts
     * the next, so pending messages show which phase is running.
     */
    protected Handler vcHandler;

    /**
     * True from recorder setup (243) until cleanup(). The control's click handler reads it to
     * choose between starting a new recording and stopping the current one.
     */
    protected boolean nowRecording;

    /**
     * Exists only between setup in 243 and cleanup(), which stops, releases and nulls it.
     */
    protected MediaRecorder mediaRecorder;

    /**
     * Temp file the recorder writes to. After a stop it is uploaded only when it still exists and
     * is not empty.
     */
    protected File outputFile;

    /**
     * Plays the local recording or the remote caption. cleanup() stops, releases and nulls it, so
     * every access must allow for null.
     */
    protected MediaPlayer recordedPlayer;

    /**
     * Set once the views are bound in onCreateView. cleanup() touches the views only when it is
     * true, because cleanup() also runs before the first binding.
     */
    private boolean beHold = false;

    FrameLayout controlContainer;

    FrameLayout removeContainer;

    /**
     * Taken from the dialog in onCreateView; the resolvers and result callbacks use it, so it is
     * null before the first onCreateView.
     */
    Context context;

    protected MixTrackContent mixTrack;

    /**
     * Full list of the mix's tracks for prev/next; currentIdx indexes into it.
     */
    protected List<MixTrackContent> mixTracks;

    protected ImageView btnPrev;

    protected ImageView btnNext;

    /**
     * Position of mixTrack in mixTracks, found by key in setMixTrack.
     */
    protected int currentIdx;

    /**
     * The Handler is built without a Looper argument, so it binds to the looper of the thread that
     * constructs the fragment, and every step below runs on that thread.
     */
    public VoiceCaptionRecordPopupDialog() {
        final VoiceCaptionRecordPopupDialog owner = this;
        this.vcHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Once the fragment is detached, messages still queued are ignored. Returning
                // false lets the Handler fall through to its default, which does nothing.
                if(!owner.isAdded())
                    return false;
                switch(msg.what) {
                    case 240:
                        // change ready mode
                        owner.imgControlBg.setImageResource(R.drawable.bg_voice_caption_mic_gray);
                        owner.txtCountDown.setVisibility(View.VISIBLE);
                        owner.imgVoiceControl.setVisibility(View.GONE);
                        // Starts the countdown at 3. 241 shows 3, then 2, 1 and 0 one second
                        // apart, and on 0 it switches to recording, so recording begins about
                        // three seconds after the tap.
                        owner.vcHandler.obtainMessage(241, 3, 0).sendToTarget();
                        return true;
                    case 241:
                        // countdown before recording
                        int count = msg.arg1;
                        owner.txtCountDown.setText(count+"");
                        // At zero the next step is sent at once, with no further delay.
                        if(count == 0) {
                            owner.vcHandler.obtainMessage(242).sendToTarget();
                        } else {
                            Message nextMsg = owner.vcHandler.obtainMessage(241, count - 1, 0);
                            owner.vcHandler.sendMessageDelayed(nextMsg, 1000);
                        }
                        return true;
                    case 242:
                        // switch to recording mode
                        owner.imgControlBg.setImageResource(R.drawable.bg_voice_caption_mic);
                        owner.txtCountDown.setVisibility(View.GONE);
                        owner.imgVoiceControl.setImageResource(R.drawable.icon_voice_stop);
                        owner.imgVoiceControl.setVisibility(View.VISIBLE);
                        owner.txtRecDuration.setVisibility(View.VISIBLE);
                        // The recorder is set up only after the controls already show recording
                        // mode.
                        owner.vcHandler.obtainMessage(243).sendToTarget();
                        return true;
                    case 243:
                        // prepare output file and recorder
                        owner.nowRecording = true;
                        try {
                            // The file is made readable by every user, not just the owner, and
                            // marked for removal when the VM exits. A failure here skips the
                            // recorder entirely and resets through 255.
                            owner.outputFile = File.createTempFile("beat-vc", "3gp");
                            owner.outputFile.setReadable(true, false);
                            owner.outputFile.deleteOnExit();
                        } catch (IOException e) {
                            BeatToastDialog.showErrorShort(owner.getString(R.string.recording_failed, e.getMessage()));
                            owner.vcHandler.obtainMessage(255).sendToTarget();
                            return true;
                        }
                        // MediaRecorder needs this order: source, format, encoder, encoder
                        // parameters, output file, then prepare(). Out of order it throws
                        // IllegalStateException. The settings ask for AAC at 48000 bit/s and 44100
                        // Hz.
                        owner.mediaRecorder = new MediaRecorder();
                        owner.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        owner.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        owner.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        owner.mediaRecorder.setAudioEncodingBitRate(48000);
                        owner.mediaRecorder.setAudioSamplingRate(44100);
                        owner.mediaRecorder.setOutputFile(owner.outputFile.getAbsolutePath());
                        try {
                            owner.mediaRecorder.prepare();
                            // Start (245) is posted only after prepare() succeeded. On failure,
                            // 255 releases the half-built recorder through cleanup().
                            owner.vcHandler.obtainMessage(245).sendToTarget();
                        } catch (IOException e) {
                            Log.e("beat.voicecatpion", "mediaRecorder::prepare", e);
                            BeatToastDialog.showErrorShort(owner.getString(R.string.recording_failed, e.getMessage()));
                            owner.vcHandler.obtainMessage(255).sendToTarget();
                        }
                        return true;
                    case 244:
                        // Sends the recorder setup step of 243 again.
                        owner.vcHandler.obtainMessage(243).sendToTarget();
                        return true;
                    case 245:
                        // start recording
                        try {
                            // start() can throw IllegalStateException when the recorder is in a
                            // wrong state. The error is shown and 255 resets, so the ring and
                            // timer never appear.
                            owner.mediaRecorder.start();
                        } catch(IllegalStateException e) {
                            BeatToastDialog.showErrorShort(owner.getString(R.string.recording_failed, e.getMessage()));
                            owner.vcHandler.obtainMessage(255).sendToTarget();
                            return true;
                        }
                        owner.imgControlBgRing.setVisibility(View.VISIBLE);
                        final int seconds = 0;
                        // The elapsed-time ticks start from zero seconds once the recorder runs.
                        owner.vcHandler.obtainMessage(246, seconds, 0).sendToTarget();
                        return true;
                    case 246:
                        // recording time tick
                        int recSeconds = msg.arg1;
                        int min = recSeconds / 60;
                        int sec = recSeconds % 60;
                        // Minutes are not padded and seconds are padded to two digits, so 65 s
                        // shows as "1:05".
                        String recDuration = String.format("%d:%02d", min, sec);
                        owner.txtRecDuration.setText(recDuration);

                        // Stops at the sixty-second mark: the tick with recSeconds 59 shows "0:59"
                        // and schedules 60. The tick with 60 shows "1:00", sees 61 > 60 and sends
                        // 247 instead of another tick.
                        if((recSeconds+1) > 60) {
                            // max recorded seconds
                            owner.vcHandler.obtainMessage(247).sendToTarget();
                        } else {
                            Message nextMsg = owner.vcHandler.obtainMessage(246, recSeconds+1, 0);
                            owner.vcHandler.sendMessageDelayed(nextMsg, 1000);
                        }
                        return true;
                    case 247:
                        // stop recording
                        cleanup();
                        if(owner.outputFile != null && owner.outputFile.length() > 0) {
                            // upload voice-caption
                            BeatToastDialog.showToastShort(getString(R.string.upload_voice_caption));
                            // The upload uses the mix id and the track key. On success the result
                            // is taken as the caption URL, stored on mixTrack and posted on the
                            // default EventBus with the state true.
                            MixResolver.i(context).uploadVoiceCaption(owner.mixTrack.getMixId(), owner.mixTrack.getKey(), owner.outputFile, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override
                                public void onSuccess(Object o) {
                                    String voiceCaptionUrl = (String)o;
                                    owner.mixTrack.setVoiceCaptionUrl(voiceCaptionUrl);
                                    EventBus.getDefault().post(new Events.MixTrackVoiceCaptionStateEvent(owner.mixTrack, true));
                                    BeatToastDialog.showToastShort(context.getString(R.string.upload_voice_caption_success));
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    Log.e("beat.voicecatpion", "voice caption upload --> " + throwable);
                                    BeatToastDialog.showErrorShort(context.getString(R.string.upload_voice_caption_failure));
                                }

                            });
                        }
                        // The local file is loaded for playback right away, without waiting for
                        // the upload to finish. Once it is prepared, the control switches from
                        // recording to playback.
                        String outputPath = owner.outputFile.getAbsolutePath();
                        setupRecordedInfo(outputPath);
                        return true;
                    case 255:
                        // Shared failure exit of every step: resets recorder, player and controls.
                        cleanup();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Resets in a fixed order. It clears the recording flag, stops and frees the recorder, then
     * stops and frees the player. It resets the controls only once the views are bound. Last it
     * removes pending 246 ticks so the duration text stops counting. It is safe to call twice,
     * since each resource is nulled after release.
     */
    final void cleanup() {
        nowRecording = false;
        if(mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch(RuntimeException e) {
                // Thrown when the recorder never started or got no data yet. The output is then no
                // valid recording, so it is dropped and not uploaded.
                if(outputFile != null)
                    outputFile.delete();
            }
            // The recorder is released even when stop() failed, and it is nulled so a later
            // cleanup() skips it.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if(recordedPlayer != null) {
            try {
                recordedPlayer.stop();
            } catch(IllegalStateException e) {
                // Thrown when the caption failed to load, so the player was never prepared.
            }
            recordedPlayer.release();
            recordedPlayer = null;
        }
        // On the first onCreateView this runs before the views are found, and the flag keeps it
        // away from the still-null view fields.
        if(beHold) {
            imgControlBgRing.setVisibility(View.INVISIBLE);
            imgControlBg.setImageResource(R.drawable.bg_voice_caption_mic);
            txtCountDown.setVisibility(View.GONE);
            imgVoiceControl.setImageResource(R.drawable.icon_voice_rec);
            imgVoiceControl.setVisibility(View.VISIBLE);
            txtRecDuration.setVisibility(View.GONE);
            txtRecDuration.setText("");
            removeContainer.setVisibility(View.GONE);
        }
        vcHandler.removeMessages(246);
    }

    // prepares playback of a recorded voice caption (local file or remote URL)
    private void setupRecordedInfo(String path) {
        // A new player replaces the field, and cleanup() is the only place that releases it. It
        // gets its data source by one of two paths.
        recordedPlayer = new MediaPlayer();
        try {
            // Any path starting with "http", including https, is treated as a remote caption. It
            // is fetched with a Bearer token from the session's auth provider in the Authorization
            // header.
            if(path.startsWith("http")) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", String.format("Bearer %s", SessionBuilder.defaultBuilder().authProvider.getToken()));
                MediaPlayerCompat.setDataSource(getActivity(), recordedPlayer, Uri.parse(path), headers);
            } else {
                recordedPlayer.setDataSource(path);
            }
            recordedPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            recordedPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("beat.voicecatpion", "recordedPlayer preapre", e);
            BeatToastDialog.showErrorShort(getString(R.string.check_voice_caption_failed, e.getMessage()));
            // A bad source ends in the shared failure exit, which also releases this player.
            vcHandler.obtainMessage(255).sendToTarget();
            return;
        }
        // A remote caption can load slowly, so the player prepares without holding the screen. A
        // load error comes to the error listener as it came from prepare, and the controls switch
        // to playback once the caption is prepared.
        recordedPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The error code "what" is shown to the user as the failure detail.
                BeatToastDialog.showErrorShort(getString(R.string.check_voice_caption_failed, what + ""));
                vcHandler.obtainMessage(255).sendToTarget();
                return true;
            }
        });
        recordedPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Errors in playback go on to the completion listener, as before.
                mp.setOnErrorListener(null);
                // The duration in milliseconds is truncated to whole seconds. For example, 65400
                // ms gives 65 s, shown as "1:05".
                final int recordedSec = recordedPlayer.getDuration() / 1000;
                txtRecDuration.setText(String.format("%d:%02d", recordedSec / 60, recordedSec % 60));
                // Only the icon is reset when playback ends; the click listener's own state is
                // left as it is.
                recordedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        imgVoiceControl.setImageResource(R.drawable.icon_voice_play);
                    }
                });
                imgVoiceControl.setImageResource(R.drawable.icon_voice_play);
                imgControlBg.setImageResource(R.drawable.bg_voice_caption_play);
                txtRecDuration.setVisibility(View.VISIBLE);
                removeContainer.setVisibility(View.VISIBLE);
                // Replaces the recording click listener, so from now on the control plays the
                // caption. The recording listener comes back after a delete succeeds, or when the
                // popup is filled again through prev/next.
                controlContainer.setOnClickListener(new View.OnClickListener() {
                    // One timer per listener. It is cancelled before a new one starts, so at most
                    // one tracker runs for this listener.
                    Timer tracker;
                    private boolean playing = false;

                    @Override
                    public void onClick(View v) {
                        if(!playing) {
                            if(tracker != null) {
                                tracker.cancel();
                                tracker = null;
                            }
                            playing = true;
                            imgVoiceControl.setImageResource(R.drawable.icon_voice_stop);
                            recordedPlayer.start();
                            // The Timer runs its task on a background thread. The text update is
                            // therefore posted to the main looper, because views may only be
                            // touched on the main thread.
                            tracker = new Timer();
                            // update the play position every second
                            tracker.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The task checks the field each second. Once playback has
                                    // ended or cleanup() released the player, it cancels its own
                                    // timer instead of posting.
                                    if(recordedPlayer != null && recordedPlayer.isPlaying()) {
                                        final int playSec = recordedPlayer.getCurrentPosition() / 1000;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                txtRecDuration.setText(String.format("%d:%02d", playSec / 60, playSec % 60));
                                            }
                                        });
                                    } else {
                                        tracker.cancel();
                                        tracker = null;
                                    }
                                }
                            }, 0, 1000);
                        } else {
                            playing = false;
                            recordedPlayer.pause();
                            // Pausing and seeking to zero acts as a stop that keeps the player
                            // prepared, so the next tap can call start() again. The text goes back
                            // to the full length.
                            recordedPlayer.seekTo(0);
                            imgVoiceControl.setImageResource(R.drawable.icon_voice_play);
                            if(tracker != null) {
                                tracker.cancel();
                                tracker = null;
                            }
                            txtRecDuration.setText(String.format("%d:%02d", recordedSec / 60, recordedSec % 60));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from createVoiceCaptionDialog; a fragment created any other way has
        // none and fails here.
        Bundle b = getArguments();

        if(b == null)
            throw new RuntimeException("VoiceCaptionRecordPopupDialog not setArguments()");

        MixTrackContent _mixTrack = b.getParcelable("mix_track");
        List<MixTrackContent> _mixTracks = b.getParcelableArrayList("mix_tracks");
        assert _mixTrack != null;
        assert _mixTracks != null;

        // Sets currentIdx from the given list before any view exists.
        setMixTrack(_mixTrack, _mixTracks);
    }

    /**
     * Root view returned to the dialog. A later call from prev/next reassigns it.
     */
    private View contentView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root parameters are not applied; the dialog
        // hosts the view.
        final View view = inflater.inflate(R.layout.fragment_voice_caption_popup, null, false);
        context = getDialog().getContext();
        this.contentView = view;

        this.contentView.setBackgroundResource(R.drawable.bg_voice_caption_popup);

        // On the first call only the recorder and player fields are checked, because the views are
        // not bound yet. On a refill from prev/next it stops the previous track's recording or
        // playback and resets the controls.
        cleanup();

        if(this.contentView == null)
            return this.contentView;

        // Views are looked up only once. Later calls keep the views bound from the first
        // inflation, so a refill updates the views already on screen.
        if(!beHold) {
            this.albumIV = (ImageView)this.contentView.findViewById(R.id.img_cover_art);
            this.txtTrack = (TextView)this.contentView.findViewById(R.id.txt_track);
            this.txtArtist = (TextView)this.contentView.findViewById(R.id.txt_artist);
            this.controlContainer = (FrameLayout)this.contentView.findViewById(R.id.container_voice_control);
            this.txtCountDown = (TextView)this.contentView.findViewById(R.id.txt_count_down);
            this.imgControlBg = (ImageView)this.contentView.findViewById(R.id.img_voice_caption_bg);
            this.imgVoiceControl = (ImageView)this.contentView.findViewById(R.id.img_voice_control);
            this.txtRecDuration = (TextView)this.contentView.findViewById(R.id.txt_rec_duration);
            this.btnRemove = (ImageView)this.contentView.findViewById(R.id.btn_voice_caption_delete);
            this.removeContainer = (FrameLayout)this.contentView.findViewById(R.id.container_voice_trash);
            this.imgControlBgRing = (ImageView)this.contentView.findViewById(R.id.img_voice_catpion_ring_bg);
            this.btnPrev = (ImageView)this.contentView.findViewById(R.id.btn_prev);
            this.btnNext = (ImageView)this.contentView.findViewById(R.id.btn_next);
            beHold = true;
        }

        final VoiceCaptionRecordPopupDialog owner = this;
        // Final copies of the fields for use inside the anonymous callbacks below.
        final ImageView $albumIV = this.albumIV;
        final TextView $txtTrack = this.txtTrack;
        final TextView $txtArtist = this.txtArtist;
        final FrameLayout $controlContainer = this.controlContainer;

        // Looks up the track by the mix track's key. All buttons are wired in the success
        // callback, so the controls do nothing until the track loads. On error only a log line is
        // written.
        TrackResolver.i(context).
                getTrackByTrackId(this.mixTrack.getKey(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object o) {
                        // A lookup that answers after the popup closed has nothing to show.
                        if(!owner.isAdded())
                            return;
                        // add to layout
                        TrackContent r = (TrackContent)o;
                        if($albumIV != null)
                            ImageHelper.displayAlbumCover(r, $albumIV);
                        if($txtTrack != null)
                            $txtTrack.setText(r.getName());
                        if($txtArtist != null)
                            $txtArtist.setText(r.getCoverArtistNamesString());

                        // voice caption control
                        if($controlContainer != null) {
                            $controlContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Taps are ignored while a countdown step (240, 241 or 242) is
                                    // still queued. During recording a tap stops it early with
                                    // 247; otherwise a tap resets and starts a new countdown.
                                    if(owner.vcHandler.hasMessages(241))
                                        return;
                                    if(owner.vcHandler.hasMessages(240))
                                        return;
                                    if(owner.vcHandler.hasMessages(242))
                                        return;
                                    if(!owner.nowRecording) {
                                        cleanup();
                                        owner.vcHandler.obtainMessage(240).sendToTarget();
                                    } else {
                                        owner.vcHandler.obtainMessage(247).sendToTarget();
                                    }
                                }
                            });
                        }

                        final VoiceCaptionRecordPopupDialog $owner = owner;

                        // load an existing voice-caption
                        if(owner.mixTrack.getVoiceCaptionUrl() != null && owner.mixTrack.getVoiceCaptionUrl().length() > 0) {
                            String outputPath = owner.mixTrack.getVoiceCaptionUrl();
                            setupRecordedInfo(outputPath);
                        }

                        if($owner.btnRemove != null) {
                            $owner.btnRemove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // delete voice caption
                                    MixResolver.i(context).deleteVoiceCaption($owner.mixTrack.getMixId(), $owner.mixTrack.getKey(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            $owner.mixTrack.setVoiceCaptionUrl(null);
                                            EventBus.getDefault().post(new Events.MixTrackVoiceCaptionStateEvent($owner.mixTrack, false));
                                            BeatToastDialog.showToastShort(context.getString(R.string.delete_voice_caption_success));
                                            cleanup();
                                            if($owner.controlContainer != null) {
                                                $owner.controlContainer.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if($owner.vcHandler.hasMessages(241))
                                                            return;
                                                        if($owner.vcHandler.hasMessages(240))
                                                            return;
                                                        if($owner.vcHandler.hasMessages(242))
                                                            return;
                                                        if(!$owner.nowRecording) {
                                                            cleanup();
                                                            $owner.vcHandler.obtainMessage(240).sendToTarget();
                                                        } else {
                                                            $owner.vcHandler.obtainMessage(247).sendToTarget();
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            Log.e("Events.MixTrackVoiceCaptionStateEvent", "exception = " + throwable);
                                            BeatToastDialog.showErrorShort(context.getString(R.string.delete_voice_caption_failure));
                                        }
                                    });

                                }
                            });
                        }

                        // Prev
                        if(owner.btnPrev != null) {
                            owner.btnPrev.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Moves one step back. At index 0 the target is -1 and only
                                    // the "no previous" message is shown.
                                    int nextTargetIdx = owner.currentIdx - 1;
                                    if(nextTargetIdx < 0) {
                                        BeatToastDialog.showErrorShort(getString(R.string.voice_caption_err_no_prev));
                                    } else if(nextTargetIdx > owner.mixTracks.size()-1) {
                                        BeatToastDialog.showErrorShort(getString(R.string.voice_caption_err_no_next));
                                    } else {
                                        final MixTrackContent targetTrack = owner.mixTracks.get(nextTargetIdx);
                                        // The request runs through BeatApp.thens, and only
                                        // onSuccess is handled, so a failed fetch leaves the popup
                                        // on the current track.
                                        MixService mixService = new MixService(context);
                                        // The target track is fetched from the server. On success,
                                        // mixTrack, mixTracks and currentIdx are replaced and the
                                        // popup is filled again for it.
                                        BeatApp.thens(
                                                mixService.getMixTrackByTrackId(targetTrack.getMixId(), targetTrack.getKey()),
                                                new CompleteCallback() {
                                                    @Override
                                                    protected void onSuccess(Object result) {
                                                        MixTrack rTrack = (MixTrack)result;
                                                        MixTrackContent cons = new MixTrackContent(rTrack);
                                                        // Keeps the same list, and setMixTrack finds the new
                                                        // currentIdx by key in it.
                                                        owner.setMixTrack(cons, owner.mixTracks);
                                                        // Shows the new track and its caption in place of the old one.
                                                        if(owner.isAdded())
                                                            owner.onCreateView(inflater, null, null);
                                                    }
                                                }
                                        );
                                    }
                                }
                            });
                        }

                        // Next
                        if(owner.btnNext != null) {
                            owner.btnNext.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Moves one step forward. With 5 tracks and currentIdx 4 the
                                    // target is 5, which is more than 4, so only the "no next"
                                    // message is shown.
                                    int nextTargetIdx = owner.currentIdx + 1;
                                    if(nextTargetIdx < 0) {
                                        BeatToastDialog.showErrorShort(getString(R.string.voice_caption_err_no_prev));
                                    } else if(nextTargetIdx > owner.mixTracks.size()-1) {
                                        BeatToastDialog.showErrorShort(getString(R.string.voice_caption_err_no_next));
                                    } else {
                                        final MixTrackContent targetTrack = owner.mixTracks.get(nextTargetIdx);
                                        MixService mixService = new MixService(context);
                                        BeatApp.thens(
                                                mixService.getMixTrackByTrackId(targetTrack.getMixId(), targetTrack.getKey()),
                                                new CompleteCallback() {
                                                    @Override
                                                    protected void onSuccess(Object result) {
                                                        MixTrack rTrack = (MixTrack)result;
                                                        MixTrackContent cons = new MixTrackContent(rTrack);
                                                        // Same refill as for the previous track; the popup
                                                        // stays open and shows the next track.
                                                        owner.setMixTrack(cons, owner.mixTracks);
                                                        // Shows the new track and its caption in place of the old one.
                                                        if(owner.isAdded())
                                                            owner.onCreateView(inflater, null, null);
                                                    }
                                                }
                                        );
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("beat.voicecatpion", "Error on TrackResolver#getTrackByTrackId()", throwable);
                    }
                });

        return this.contentView;
    }

    /**
     * Stores the track and list and finds the index by a linear search on the key, taking the
     * first match. If no key matches, currentIdx keeps its earlier value, which starts at 0. An
     * empty list leaves it unchanged.
     */
    final void setMixTrack(MixTrackContent track, List<MixTrackContent> mixTracks) {
        this.mixTrack = track;
        this.mixTracks = mixTracks;

        for(int i = 0; i < mixTracks.size(); i++) {
            MixTrackContent m = mixTracks.get(i);
            if(m.getKey().equals(track.getKey())) {
                this.currentIdx = i;
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A touch outside the popup cancels it. The title bar is removed before the dialog's
        // content is set, because requestWindowFeature must come before the content view.
        final Dialog d = super.onCreateDialog(savedInstanceState);
        d.setCanceledOnTouchOutside(true);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing stops any recording or playback and frees the recorder and player, so the
        // microphone is not held after the popup closes.
        super.onDismiss(dialog);
        cleanup();
    }

    /**
     * Entry point for showing the popup. The caller must pass an ArrayList as mixTracks, because
     * the list is cast to ArrayList for the Bundle and any other List type throws
     * ClassCastException.
     */
    public static void createVoiceCaptionDialog(FragmentManager fm, MixTrackContent mixTrack, List<MixTrackContent> mixTracks) {
        FragmentTransaction ft = fm.beginTransaction();
        // An earlier popup with the same tag is removed in the same transaction, so only one is
        // shown at a time.
        Fragment prev = fm.findFragmentByTag("voice_cap_pop");
        if(prev != null) {
            ft.remove(prev);
        }
        // The transaction goes on the back stack, so Back reverses the show.
        ft.addToBackStack(null);

        // stop current music stream
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService service) {
                try {
                    // Stops the music player service once it is connected, which may be after the
                    // popup is shown. A RemoteException is ignored and the popup opens regardless.
                    service.stop();
                } catch (RemoteException e) {

                }
            }
        });

        VoiceCaptionRecordPopupDialog f = new VoiceCaptionRecordPopupDialog();
        Bundle args = new Bundle();
        args.putParcelable("mix_track", mixTrack);
        ArrayList<MixTrackContent> list = (ArrayList)mixTracks;
        args.putParcelableArrayList("mix_tracks", list);
        f.setArguments(args);
        // show() adds the fragment with the tag and commits the transaction built above.
        f.show(ft, "voice_cap_pop");
    }
}
