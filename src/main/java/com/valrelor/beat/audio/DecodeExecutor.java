/*
 * Runs one playback's decode loop on its own thread: it opens a local file or an HTTP(S) stream,
 * picks a decoder, feeds it bytes and hands decoded PCM to an AudioPlayerConsumer. Other threads
 * steer the loop only through shared fields: pause and play block and wake it on pauseLock, stop
 * sets a flag that checkStopRequested turns into a StopPlayException, seek posts a one-time
 * target, and stopSmoothly starts a fade-out that ends the loop. While decoding it tracks elapsed
 * time, fires listener callbacks and sends point, radio-charge and ad-feedback logs at time
 * thresholds. A wake lock is held during run and is released or re-obtained on pause and play
 * through a main-looper handler.
 */
package com.valrelor.beat.audio;

import org.apache.commons.io.IOUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioSessionPolicy;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.audio.io.AudioBufferingInputStream;
import com.valrelor.beat.audio.io.StopPlayException;
import com.valrelor.beat.audio.io.StreamConnection;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.impl.RadioStreamPlayable;
import com.valrelor.beat.utils.DebugUtil;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class DecodeExecutor implements IDecodeExecutor, Runnable {
	private static final Pattern webScheme = Pattern.compile("https?://");

	Thread thread;
	String uri;
	Map<String, String> headers;
	IMediaPlayer.Listener listener;
	PauseReleaseHandler pauseHandler;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	/**
	 * Position in seconds for seekable sources: reset to the seek target on a seek, then advanced
	 * by each step's change in decoder time.
	 */
	private double currentTimeInStream;
	/**
	 * Seconds the decoder reports having decoded; seeks do not reset it, so the elapsed-time
	 * thresholds in run are measured with it.
	 */
	double totalDecodeTime;

	final BeatMediaPlayer player;
	protected boolean stopped = false;
	protected boolean paused = false;
	// one time seek only
	protected AtomicInteger seekRequest = new AtomicInteger(-1);
	/**
	 * Monitor the decode thread waits on while paused, or in handleDecode while the AudioTrack is
	 * stopped; releasePause notifies it.
	 */
	private final Object pauseLock = new Object();
	private int lastPosition = 0;
    public boolean hasRadioPlayRights = false;
	boolean file = false;
	/**
	 * Set once by stopSmoothly; it suppresses onCompletion and lets the loop exit when the
	 * fade-out finishes.
	 */
	private boolean inPreparingNext = false;
	private boolean volumeFadeIn = false;
	private VolumeFader volumeFaderThread = null;
	public boolean previewMode = false;
	private boolean streamSeekable = false;

    public DecodeExecutor(BeatMediaPlayer player, boolean isStreamSeekable) {
		this.player = player;
		this.streamSeekable = isStreamSeekable;
        RadioSessionPolicy policy = BeatApp.getCurrentRadioCreditPolicy();
        // Rights need a policy and are granted when it uses no credits, or when credits are
        // unexpired and above zero; an expired policy or one with 0 credits yields false, which
        // later forces radio (non-crew) playback into preview mode.
        hasRadioPlayRights = policy != null && (!policy.useCredits() || (!policy.isCreditExpired() && policy.getCredits() > 0));
    }

	public final boolean seekable() {
		// Local files are always seekable; streams only when built with isStreamSeekable.
		return file || streamSeekable;
	}

	public final double getCurrentTime() {
		// Non-seekable streams report raw decoded time, since their position can never jump.
		return seekable() ? currentTimeInStream : totalDecodeTime;
	}

	@Override
	public final void checkStopRequested() {
		if (stopped) {
			// Called after each read; the exception unwinds to run's StopPlayException handler,
			// and the finally blocks still close the decoder, stream and connection.
			throw new StopPlayException();
		}
	}

	@Override
	public final Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public final String getUri() {
		return uri;
	}
	
	/**
	 * Runs on the playback thread; headers must be set before start because the mode flags read it
	 * unguarded, and any Throwable ends playback with onError.
	 */
	@Override
	public final void run() {
		boolean useOmxDecoder;
		IDecoder decoder = null;
		InputStream stream = null;
		StreamConnection connection = null;

		try {
			wakeLock = null;
			// With no context no wake lock is taken, and powerManager stays null, so the pause
			// handler cannot obtain one later either.
			Context wakeContext = player.wakeContext.get();
			if (wakeContext != null) {
				powerManager = (PowerManager) wakeContext
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(player.wakeMode,
						"beat-audio");
			}

			try {
				if (wakeLock != null) {
					wakeLock.acquire();
				}
				String uri = this.uri;
				DebugUtil.startWatch();

				// prepare data source
				boolean isHeartPlay = headers.containsKey("X-BEAT-MODE") && headers.get("X-BEAT-MODE").equals("HEART-PLAY");
				boolean isRadio = headers.containsKey("X-BEAT-MODE") && headers.get("X-BEAT-MODE").startsWith("RADIO:");
				boolean isCrew = headers.containsKey("X-BEAT-MODE") && headers.get("X-BEAT-MODE").equals("BEAT-CREW");
				// An absent id becomes an empty string; feedbackExtraAdLog then decides from its
				// digit check whether anything is sent.
				String extraLoggingId = headers.containsKey("X-BEAT-EXTRA-LOGGING-ID") ? headers.get("X-BEAT-EXTRA-LOGGING-ID") : "";
				EnumSet<TimePassEvent> timePassEvents = EnumSet.noneOf(TimePassEvent.class);
				boolean[] cleanRadioPlayChargePointMarkers = RadioHelper.getCleanRadioPlayChargePointsMarkers();
				// Takes the third colon-separated field, e.g. "RADIO:a:b" gives "b"; a radio
				// header with fewer fields throws and ends in onError.
				String radioSessionId = isRadio ? headers.get("X-BEAT-MODE").split(":")[2] : null;
				boolean isAd = player.playable instanceof RadioStreamPlayable ? ((RadioStreamPlayable) player.playable).isAd() : false;

				if (!webScheme.matcher(uri).find()) {
					file = true;
				} else {
					// Only streamed sources fade in; the first handleDecode with a track starts
					// the fader.
					volumeFadeIn = true;

					// One retry after cleanPool(true); a second null connection fails the playback
					// as an IOException.
					connection = StreamConnection.create(this, 0);
					if (connection == null) {
						// clean up and reconnect
						StreamConnection.cleanPool(true);
						connection = StreamConnection.create(this, 0);
						if (connection == null) {
							throw new IOException(
									"Connection failed for media");
						}
					}

					// buffer stream
					int bufferSize;
					// Seekable streams pass -1; others get a 300 KiB buffer, or 72 KiB for HE-AAC.
					if (streamSeekable) {
						bufferSize = -1;
					} else {
						bufferSize =
								connection == null
								|| !connection.isAdvancedAudioCodingWithHighEfficiency()
								? 300 * 1024 : 72 * 1024;
					}

					stream = new AudioBufferingInputStream(
							connection,
							bufferSize);
				}

				if (listener != null) {
					listener.onPrepared();
				}

				// The OMX decoder is used only on API 16 or later, for streams, and when the
				// preference enables it.
				useOmxDecoder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
						&& !file && BeatPreference.isUseOmxDecoder(BeatApp.getInstance());
				if (useOmxDecoder) {
					decoder = new OMXDecoder(
							connection.isAdvancedAudioCodingWithHighEfficiency() ?
							"audio/mp4a-latm" : "audio/mpeg");
				} else {
					if (!file && connection.isAdvancedAudioCodingWithHighEfficiency()) {
						decoder = new AACDecoder();
					} else {
						decoder = new Mpg123Decoder();
						// only the mpg123 decoder is opened here
						if (file) {
							decoder.open(new File(uri));
						} else {
							decoder.openFeed();
						}
					}
				}

				// Preview comes from the connection, or is forced for radio without play rights
				// unless the stream is a crew stream.
				previewMode = connection != null && connection.preview;
                if (!isCrew && isRadio && !hasRadioPlayRights) {
                    previewMode = true;
                }
				new StringBuilder("decoder --> ").append(decoder).append(" ;preview=")
						.append(previewMode);

				// Files need no read buffer since the decoder reads the file itself; streams read
				// 512 bytes per chunk for HE-AAC, else 4096.
				byte[] buffer = new byte[file ? 1 : connection
						.isAdvancedAudioCodingWithHighEfficiency() ? 1024 / 2 : 1024 * 4];
				AudioPlayerConsumer consumer = new AudioPlayerConsumer(this);

				// decoding loop
				int duration = -9;
				int length = 0;
				// Bytes of the current chunk the decoder has already taken; while feeding is true
				// no new chunk is read and the rest is offered again.
				int feeded = 0;
				boolean feeding = false;
				boolean overTime5Sec = false;
				boolean over60Pos = false;
				boolean cleaned = false;
				boolean firstSoundReceived = false;
				while (true) {
					synchronized ( pauseLock ) {
						// The while re-checks paused so a spurious wakeup does not resume
						// playback.
						while ( paused ) {
							pauseLock.wait(); //wait for release pause request
						}
					}

					// read new data only when the previous buffer has been fed completely
					if (!file && !feeding) {
						// End of stream (0 or -1) leaves the loop normally, which leads to
						// onCompletion.
						length = stream.read(buffer, 0, buffer.length);
						if (length <= 0)
							break;
					}
					checkStopRequested();

					// seeking
					boolean seekReset = false;
					if ((streamSeekable || file) && seekRequest.get() >= 0 && (file || duration > 0)) {
						seekReset = true;
						// Integer division truncates to whole seconds: a request of 12345 ms sets
						// the position to 12.
						currentTimeInStream = seekRequest.get() / 1000;

						// a local file has no buffered stream: its decoder seeks
						if (file || !streamSeekable) {
							decoder.seek(seekRequest.get());
						} else {
							AudioBufferingInputStream bufferedStream
									= (AudioBufferingInputStream) stream;
							long targetPosition = seekRequest.get();
							long durationMillis = duration;
							if (bufferedStream.buffering) {
								throw new UnsupportedOperationException();
							} else {
								// The target is clamped to 10 ms..duration and mapped to a
								// proportional byte offset, e.g. 30000 of 180000 ms in 3,000,000
								// bytes seeks to byte 500,000; seeking while still buffering
								// throws and ends in onError.
								targetPosition = Math.max(targetPosition, 10);
								targetPosition = Math.min(targetPosition, durationMillis);
								bufferedStream.raf.seek((long) (targetPosition
										/ (float) durationMillis
										* bufferedStream.contentLength));
							}
						}
					}

					// decoding
					int decoded = decoder.decode(file ? null
							: buffer, feeded, length - feeded,
							consumer.pcmBuffer);
					// If the decoder takes fewer bytes than offered, the remainder is kept: with
					// length 4096 and 1000 taken, feeded becomes 1000 and the next pass offers
					// 3096 bytes from offset 1000 without reading.
					if (!file) {
						int requestFeeding = length - feeded;
						if (decoder.getFeededLength() < requestFeeding) {
							feeding = true;
							feeded += decoder.getFeededLength();
						} else {
							feeding = false;
							feeded = 0;
						}
					}

					// -11: new format, -1: no more data
					if ( decoded == -11 ) {
						handleNewFormat(decoder, consumer);
					} else if (decoded != -1) {
						handleDecode(decoder, consumer);
					}

					// drain the decoder until it needs more data (-10)
					while (!file
							&& decoded != -1
							&& decoded != -10) {
						// A 4097 result is handled like -1: draining stops and nothing is handed
						// on.
						decoded = decoder.decode(null, -1, -1, consumer.pcmBuffer);
						if ( decoded == 4097 ) {
							decoded = -1;
						}

						if ( decoded == -11 ) {
							handleNewFormat(decoder, consumer);
						} else if (decoded != -1) {
							handleDecode(decoder, consumer);
						}
					}

					// 디코더 에러 발생 한 경우,
					if (decoded == -12) {
						// Clearing stopped lets the post-loop check report onCompletion unless a
						// smooth stop is in progress.
						stopped = false;
						break;
					}


					// Fires once, after the first decode pass, together with the "serving" ad
					// feedback.
					if (!firstSoundReceived) {
						listener.onFirstSound(player);
						feedbackExtraAdLog(radioSessionId, extraLoggingId, "serving");
						firstSoundReceived = true;
					}

					try {
						double decodedPCMLengthInSecond = decoder
								.getCurrentSeconds();
						if (seekable()) {
							// Advances by the change in decoder time, e.g. decoder 10.5 s after a
							// previous 10.0 s adds 0.5 s; on IllegalStateException both times stay
							// unchanged.
							currentTimeInStream += decodedPCMLengthInSecond
									- totalDecodeTime;
							if (currentTimeInStream < 0) {
								currentTimeInStream = 0;
							}
							// The shared seekable position is only written when the whole second
							// changes.
							if (lastPosition != (int) currentTimeInStream) {
								lastPosition = (int) currentTimeInStream;
								BeatApp.seekablePosition = lastPosition;
							}
						}

						this.totalDecodeTime = decodedPCMLengthInSecond;
					} catch (IllegalStateException e) {
						// ignoring this exception.
					}

					if (previewMode) {
						// Preview playback is capped at 60000 ms, which then drives cleanup and
						// smooth-play timing.
						duration = 1 * 60 * 1000;
					}
					else {
						duration = player.duration;
					}

					// 5 sec decoded
					if (!overTime5Sec && totalDecodeTime > 5) {
						overTime5Sec = true;
						listener.on5SecPositionPassed();
					}

					// The else-if chain records at most one milestone per pass, each once per run,
					// and only for heart-play or crew streams outside preview.
					if (!previewMode && (isHeartPlay || isCrew)) {
						if (!timePassEvents.contains(TimePassEvent.MIN1)
								&& totalDecodeTime > 60) {
							timePassEvents.add(TimePassEvent.MIN1);
							logStreamingLog("passed_1min", isCrew);
						} else if (!timePassEvents.contains(TimePassEvent.MIN7)
								&& totalDecodeTime > 7 * 60) {
							timePassEvents.add(TimePassEvent.MIN7);
							logStreamingLog("passed_7min", isCrew);
						} else if (!timePassEvents.contains(TimePassEvent.MIN14)
								&& totalDecodeTime > 14 * 60) {
							timePassEvents.add(TimePassEvent.MIN14);
							logStreamingLog("passed_14min", isCrew);
						}
					}

					if (!previewMode && isRadio) {
						int radioPlayChargePointsIndex = RadioHelper.getRadioPlayChargePointsIndex(
								cleanRadioPlayChargePointMarkers, totalDecodeTime);
						if (radioPlayChargePointsIndex >= 0) {
							// Index 0 additionally sends the "charge" ad feedback; any
							// non-negative index is logged for the session and track.
							if (radioPlayChargePointsIndex == 0) {
								feedbackExtraAdLog(radioSessionId, extraLoggingId, "charge");
							}
							RadioHelper.logRadioStreamingLog(radioSessionId, player.trackId,
									radioPlayChargePointsIndex);
						}
					}

					// 15 sec remained time
					if (!cleaned && duration != -9
							&& getCurrentTime() + 15 > duration / 1000.0f) {
						// Within 15 s of the end the pool is cleaned once, e.g. duration 200000 ms
						// triggers after 185 s.
						cleaned = true;
						StreamConnection.cleanPool();
					}

					if (totalDecodeTime > 60 && !over60Pos) {
						over60Pos = true;
						// A separate thread keeps the listener from stalling decoding; it reads
						// totalDecodeTime when it runs, so the value may exceed 60.
						Thread listenerThread = new Thread(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onPositionPassed(player,
											(int) totalDecodeTime);
								}
							}
						});
						listenerThread.start();
					}

					///////////////
					// for smooth play
					///////////////
					if (player.smoothPlayContext != null
							&& !inPreparingNext
							&& listener != null
							&& !(isAd)
							&& duration != -9
							&& getCurrentTime() + 3.141592f > duration / 1000.0f) {
						// 3 sec remained time
						listener.onAlmostCompletion();
						// Triggers about 3.14 s before the end, e.g. after 176.86 s of a 180000 ms
						// track; stopSmoothly sets inPreparingNext, so this fires once.
						stopSmoothly();
					}

					// quit smoothly
					if (inPreparingNext && volumeFaderThread != null
							&& !volumeFaderThread.increment && volumeFaderThread.stopped) {
						// Ends once the fade-out fader reports stopped, without onCompletion.
						break;
					}

					if (seekReset) {
						// Cleared only after the whole pass, so seek() ignores new requests until
						// the current one has been applied.
						seekRequest.set(-1);
					}
				}

				// Only a natural end reports completion; stops and smooth stops do not.
				if ( !stopped && listener != null && !inPreparingNext) {
					listener.onCompletion();
				}
			} catch ( StopPlayException e ) {
				Log.i("beat.decoder", "Stopped by receiving stop() api");
				// A plain stop carries errorCode 0 and stays silent; other codes reach the
				// listener.
				if ( e.errorCode != 0 ) {
					listener.onError(player, e.errorCode, e.detail);
				}
			} catch (Throwable e) {
				// Dev builds and IOExceptions are not sent to Crashlytics; the listener always
				// gets code -10 with detail 0.
				if (!BeatApp.isDevBuild() && !(e instanceof IOException)) {
					Crashlytics.logException(e);
				}
				Log.e("beat.decoder", "Internal error", e);
				if (listener != null) {
					listener.onError(player, -10,
							0);
				}
			} finally {
				if (decoder != null) {
					try {
						// Played time is credited in whole seconds, truncated from the decoder's
						// count.
						PlayerServiceHelper.accPlayedTime((int) decoder.getCurrentSeconds());
					} catch (IllegalStateException e) {
						e.printStackTrace();
						Log.e("beat.decoder", "error on decode executor native call");
					}
				}
				if (decoder != null)
					decoder.close();
				IOUtils.closeQuietly(stream);
				if (connection != null) connection.close();
			}
		} finally {
			// Checked with isHeld because pause may already have released it through the handler.
			if ( wakeLock != null && wakeLock.isHeld() ) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}

	/**
	 * Deducts one point asynchronously for the track at this milestone; on success the remaining
	 * count from result.second is cached and, for the 1-minute mark of a non-crew stream that used
	 * points, a follow-up runs on a worker thread.
	 */
	private void logStreamingLog(final String chargeType, final boolean isCrew) {
		final SyncPlayService syncPlayService = new SyncPlayService(BeatApp.getInstance());
		BeatApp.thens(
				syncPlayService.deletePoints(1, player.trackId, chargeType),
				new CompleteCallback<Pair<Integer, Integer>>() {
					@Override
					protected void onSuccess(final Pair<Integer, Integer> result) {
						int usage = result.first;

						SyncPlayService.updatePointCache(result.second);

						// 1분 경과 후 포인트가 차감되었다면, 남은 포인트가 5포인트 이하일 때 다이렉트 하트 충전 알럿을 띄운다.
						if ("passed_1min".equals(chargeType) && !isCrew && usage != 0) {
							final Context context = BeatApp.getInstance();
							final String title = context.getString(R.string.playback_direct_heart);

							Runnable messageShowRunnable = new Runnable() {
								@Override
								public void run() {
									int remainPoint = 0;
									SyncPlayService syncPlayService = new SyncPlayService(BeatApp.getInstance());
									try {
										// get() blocks the worker thread; on failure remainPoint
										// stays 0, so the toast is still shown.
										remainPoint = syncPlayService.getPoint().get();
									}
									catch (Exception exc) {
										Log.e("beat.decoder", "Error on getting listening-point." + exc);
									}

									if (remainPoint <= 5) {
										String message = context.getString(R.string.playback_direct_heart_remain,
												remainPoint - 1);
										BeatToastDialog.showToast(title, message);
									}

									// 로컬 푸시로 다이렉트 하트 충전 유도 처리
									UserContent currentUser = UserResolver.i(context).getCurrentUser();
									Calendar calendar = Calendar.getInstance();
									// Whole days since the account was created; the local push is
									// scheduled only at 3 or more.
									int diffDate = TimeUtil.getElapsedTimeBetween(
											calendar.getTime().getTime(),
											currentUser.getCreatedAt().getTime(),
											DateUtils.DAY_IN_MILLIS);

									if (!BeatPreference.isHeartChargeLocalPushShownRecent() && diffDate >= 3) {
										AlarmManager alarmManager = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
										// Fixed request code 100 with FLAG_UPDATE_CURRENT reuses
										// one pending intent, so a newer alarm replaces an older
										// one.
										PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100,
												new Intent("com.valrelor.beat.noti.action.show_heart_charge_local_push"),
												PendingIntent.FLAG_UPDATE_CURRENT);
										calendar.add(Calendar.MINUTE, 10);
										alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
										BeatPreference.setHeartChargeLocalPushShownRecent();
									}
								}
							};

							BeatApp.getInstance().runOnWorkerThread(messageShowRunnable);
						}
					}

					@Override
					protected void onError(Throwable exception) {
						Log.e("beat.decoder", "HeartPlay point subtraction failed!", exception);
					}
				}
		);
	}

	/**
	 * A stopped AudioTrack parks the thread on pauseLock until play or stop notifies it; an
	 * interrupt returns without handing on audio.
	 */
	private void handleDecode(IDecoder decoder, AudioPlayerConsumer consumer) {
		AudioTrack audioTrack = player.audioTrack;
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
			//pause by stop api
			synchronized (pauseLock) {
				try {
					if (!stopped) {
						pauseLock.wait();
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		if ( volumeFadeIn && audioTrack != null ) {
			volumeFadeIn = false;
			float currentVolume = player.volumeRight;
			// Muting first and then ramping from 0 to volumeRight gives a one-time fade-in.
			audioTrack.setStereoVolume(0.0f, 0.0f);
			volumeFaderThread = new VolumeFader(player, 0.0f, currentVolume);
			volumeFaderThread.start();
		}

		consumer.audioDecoded(decoder.getDecodedLength());
	}

	private static void handleNewFormat(IDecoder decoder, AudioPlayerConsumer consumer) {
		int[] audioParams = decoder.getFormat();
		// getFormat's three values are passed in order to audioFormatDetected.
		consumer.audioFormatDetected(audioParams[0], audioParams[1], audioParams[2]);
	}

	/**
	 * Accepts a target only when none is pending: -1 accepts, a pending 5000 ignores the call
	 * until the loop clears it.
	 */
	public final void seek(int msec) {
		if (seekRequest.get() <= 0)
			seekRequest.set(msec);
	}

	/**
	 * The loop blocks at its next pause check; the wake lock is released 1.5 s later unless play
	 * cancels that message.
	 */
	public final void pause() {
		paused = true;

		AudioTrack _track = player.audioTrack;
		if (_track != null) _track.pause();

		pauseHandler.removeMessages(PauseReleaseHandler.OBTAIN_WAKE_LOCK);
		pauseHandler.sendEmptyMessageDelayed(PauseReleaseHandler.RELEASE_WAKE_LOCK, 1500);
	}

	/**
	 * notify wakes one waiter, the decode thread, whether it waits in the pause loop or in
	 * handleDecode.
	 */
	private void releasePause() {
		paused = false;
		synchronized (pauseLock) {
			pauseLock.notify();
		}
	}

	/**
	 * Restarts the track only if it is initialized, wakes the loop, cancels a pending wake-lock
	 * release and asks for the lock again.
	 */
	public final void play() {
		AudioTrack _track = player.audioTrack;
		if (_track != null && _track.getState() == AudioTrack.STATE_INITIALIZED) _track.play();

		releasePause();
		pauseHandler.removeMessages(PauseReleaseHandler.RELEASE_WAKE_LOCK);
		pauseHandler.sendEmptyMessage(PauseReleaseHandler.OBTAIN_WAKE_LOCK);
	}

	/**
	 * Any running fader is interrupted and marked stopped, then a fade from volumeRight to 0
	 * starts; the loop exits once that fader reports stopped.
	 */
	public final void stopSmoothly() {
		if (!inPreparingNext) {
			inPreparingNext = true;

			// release if there is preempted volume slider
			if (volumeFaderThread != null) {
				volumeFaderThread.interrupt();
				volumeFaderThread.stopped = true;
			}
			// stop the volume smoothly
			volumeFaderThread = new VolumeFader(player,
					player.volumeRight, 0.0f);
			volumeFaderThread.start();
		}
	}

	/**
	 * Waking the pause wait lets the loop reach checkStopRequested and exit; the track is stopped
	 * and released here.
	 */
	public final void stop() {
		stopped = true;
		releasePause();

		AudioTrack _track = player.audioTrack;
		if (_track != null) {
			_track.stop();
			_track.release();
		}
	}

	/**
	 * Milestones run records in timePassEvents so each log is sent once.
	 */
	enum TimePassEvent {
		SEC5, MIN1, MIN7, MIN14;
	}

	/**
	 * Runs on the main looper and holds the executor weakly, so queued messages do not keep it
	 * alive.
	 */
	static final class PauseReleaseHandler extends Handler {
		public static final int RELEASE_WAKE_LOCK = 20;
		public static final int OBTAIN_WAKE_LOCK = 21;
		private final WeakReference<DecodeExecutor> ref;

		public PauseReleaseHandler(DecodeExecutor DecodeExecutor) {
			super(android.os.Looper.getMainLooper());
			this.ref = new WeakReference<DecodeExecutor>(DecodeExecutor);
		}

		@Override
		public void handleMessage(Message msg) {
			DecodeExecutor audioTrackPlayer = ref.get();
			if (audioTrackPlayer != null) {
				if (msg.what == RELEASE_WAKE_LOCK) {
					if (audioTrackPlayer.wakeLock != null && audioTrackPlayer.wakeLock.isHeld()) {
						new StringBuilder("release wake-lock:: ").append(audioTrackPlayer.wakeLock);
						audioTrackPlayer.wakeLock.release();
					}
				} else if (msg.what == OBTAIN_WAKE_LOCK) {
					// A new lock is made only when none is held and a PowerManager was obtained in
					// run.
					if ((audioTrackPlayer.wakeLock == null || !audioTrackPlayer.wakeLock.isHeld()) && audioTrackPlayer.powerManager != null) {
						audioTrackPlayer.wakeLock = audioTrackPlayer.powerManager.newWakeLock(audioTrackPlayer.player.wakeMode,
								"beat-audio");
						audioTrackPlayer.wakeLock.acquire();
						new StringBuilder("obtain wake-lock:: ").append(audioTrackPlayer.wakeLock);
					}
				}
			}
		}
	}

	/**
	 * Sends only when extraAdId passes the digit check; the request gets a null callback, so its
	 * result is not observed.
	 */
	private static void feedbackExtraAdLog(String radioSessionId, String extraAdId, final String eventName) {
		if (TextUtil.isDigitsOnly(extraAdId)) {
			RadioService radioService = new RadioService(BeatApp.getInstance());
			BeatApp.getInstance().then(radioService.feedbackTrackAd(radioSessionId, extraAdId, eventName), null);
		}
	}
}
