// Stand-in for the YouTube Android Player API (never on Maven Central): the player interface and its listeners.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    enum PlayerStyle {
        DEFAULT, MINIMAL, CHROMELESS
    }

    enum ErrorReason {
        NETWORK_ERROR, NOT_PLAYABLE, UNAUTHORIZED_OVERLAY, INTERNAL_ERROR, UNKNOWN
    }

    interface OnInitializedListener {
        void onInitializationSuccess(YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoaded(String videoId);

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    void setPlayerStyle(PlayerStyle style);

    void setManageAudioFocus(boolean manage);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void loadVideo(String videoId);

    void play();

    void release();

    boolean isPlaying();

    int getCurrentTimeMillis();

    int getDurationMillis();
}
