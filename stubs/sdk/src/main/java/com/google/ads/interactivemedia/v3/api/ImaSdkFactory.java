// Stand-in for the Google IMA SDK v3 (the 2015-16 API is not on Maven Central): creates the loader and request objects. No ad server can be had, so every ad request ends in an ad error.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public class ImaSdkFactory {
    private static final ImaSdkFactory instance = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return instance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
        return new AdsLoader();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}
