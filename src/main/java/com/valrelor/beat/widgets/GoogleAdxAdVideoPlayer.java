/*
 * Hosts a VideoView subclass and implements the IMA SDK's VideoAdPlayer interface by forwarding
 * each call to it. The inner TrackingVideoView keeps a PlaybackState and turns start, pause, stop,
 * completion and error into the matching player callbacks. It also invokes an optional
 * CompleteCallback when playback finishes. The public videoAdPlayer field is a second
 * VideoAdPlayer that forwards to the same view, so both share one callback list and one state.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

public class GoogleAdxAdVideoPlayer extends RelativeLayout implements VideoAdPlayer {
	private TrackingVideoView video;

	public GoogleAdxAdVideoPlayer(Context context, int videoHeight) {
		super(context);

		// Full width, the caller's height, centred vertically in this layout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, videoHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		video = new TrackingVideoView(getContext());
		// Returning true consumes every touch on the video, so none reaches the view's own
		// handling.
		video.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		addView(video, params);
	}

	public interface CompleteCallback {
		void onComplete();
	}

	public void setCompleteCallback(CompleteCallback listener) {
		// Stored on the inner view, because completion is detected there.
		video.completeCallback = listener;
	}

	@Override
	public void playAd() {
		video.start();
	}

	@Override
	public void loadAd(String url) {
		video.setVideoPath(url);
	}

	@Override
	public void stopAd() {
		video.stopPlayback();
	}

	@Override
	public void pauseAd() {
		video.pause();
	}

	@Override
	public void resumeAd() {
		video.start();
	}

	@Override
	public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
		video.addCallback(videoAdPlayerCallback);
	}

	@Override
	public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
		video.removeCallback(videoAdPlayerCallback);
	}

	@Override
	public VideoProgressUpdate getAdProgress() {
		// VideoView reports a non-positive duration before media is prepared; such a value becomes
		// the SDK's not-ready marker instead of a zero-length progress.
		int duration = video.getDuration();
		if (duration <= 0) {
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		}
		return new VideoProgressUpdate(video.getCurrentPosition(),
				duration);
	}

	public enum PlaybackState {
		STOPPED, // Playback is not started, completed, or an error occurred
		PAUSED, // Playback is only paused.
		PLAYING // Playback is in progress.
	}

	/** Contains states and implementation of a VideoView which needs tracking. */
	final class TrackingVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		/**
		 * Contains list of callbacks that are called when video events happen
		 */
		private final List<VideoAdPlayerCallback> adCallbacks = new ArrayList<VideoAdPlayerCallback>(1);

		/** Current state */
		PlaybackState state = PlaybackState.STOPPED;
		/** Called when the player has completed the video, may be null */
		GoogleAdxAdVideoPlayer.CompleteCallback completeCallback;

		/**
		 * super.setOnCompletionListener is needed because this class's own override throws.
		 */
		public TrackingVideoView(Context context) {
			super(context);
			super.setOnCompletionListener(this);
			super.setOnErrorListener(this);
		}

		@Override
		public void start() {
			// The state switch below uses the state from before this call: STOPPED fires onPlay,
			// PAUSED fires onResume, and PLAYING fires nothing, so repeated starts don't repeat
			// onPlay.
			super.start();

			final PlaybackState oldState = state;
			state = PlaybackState.PLAYING;

			switch (oldState) {
			case STOPPED:
				for (VideoAdPlayerCallback callback : adCallbacks) {
					callback.onPlay();
				}
				break;
			case PAUSED:
				for (VideoAdPlayerCallback callback : adCallbacks) {
					callback.onResume();
				}
			default:
				break;
			}
		}

		@Override
		public void pause() {
			super.pause();
			// onPause is sent on every call, even when already paused.
			state = PlaybackState.PAUSED;

			for (VideoAdPlayerCallback callback : adCallbacks) {
				callback.onPause();
			}
		}

		@Override
		public void stopPlayback() {
			// Stopping only resets the state; no callback is notified.
			super.stopPlayback();
			onStop();
		}

		private void onStop() {
			if (state != PlaybackState.STOPPED) {
				state = PlaybackState.STOPPED;
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// The state is reset before callbacks run, so getVideoState reads STOPPED inside them;
			// SDK callbacks run before completeCallback.
			onStop();
			for (VideoAdPlayerCallback callback : adCallbacks) {
				callback.onEnded();
			}
			if (completeCallback != null) {
				completeCallback.onComplete();
			}
		}


		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			for (VideoAdPlayerCallback callback : adCallbacks) {
				callback.onError();
			}
			onStop();
			// Returning true marks the error as handled, so the media player does not go on to the
			// completion path, and onEnded and completeCallback are not fired for it.
			return true;
		}

		/** Adds a {@link VideoAdPlayerCallback}. */
		public void addCallback(VideoAdPlayerCallback callback) {
			adCallbacks.add(callback);
		}

		/** Removes a {@link VideoAdPlayerCallback}. */
		public void removeCallback(VideoAdPlayerCallback callback) {
			adCallbacks.remove(callback);
		}

		/** Don't do this. You really don't want to. Mustn't touch completion. */
		@Override
		public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
			// Replacing the listener would silence onEnded, completeCallback and the state reset
			// done in onCompletion.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Implementation of VideoAdPlayer that wraps around a video player which
	 * will be used by the SDK to display ads.
	 */
	public VideoAdPlayer videoAdPlayer = new VideoAdPlayer() {

		@Override
		public void playAd() {
			video.start();
		}

		@Override
		public void loadAd(String url) {
			video.setVideoPath(url);
		}

		@Override
		public void stopAd() {
			video.stopPlayback();
		}

		@Override
		public void pauseAd() {
			video.pause();
		}

		@Override
		public void resumeAd() {
			// Like resumeAd above, this uses start(), so a PAUSED view reports onResume to
			// callbacks.
			video.start();
		}

		@Override
		public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
			video.addCallback(videoAdPlayerCallback);
		}

		@Override
		public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
			video.removeCallback(videoAdPlayerCallback);
		}

		@Override
		public VideoProgressUpdate getAdProgress() {
			int duration = video.getDuration();
			if (duration <= 0) {
				return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
			}
			return new VideoProgressUpdate(video.getCurrentPosition(),
					duration);
		}
	};

	public final PlaybackState getVideoState() {
		return video.state;
	}
}
