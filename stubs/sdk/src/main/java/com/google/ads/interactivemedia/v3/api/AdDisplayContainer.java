// Stand-in for the Google IMA SDK v3 (the 2015-16 API is not on Maven Central): the view and player an ad would be shown in.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private ViewGroup adContainer;
    private VideoAdPlayer player;

    public void setAdContainer(ViewGroup container) {
        adContainer = container;
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }
}
