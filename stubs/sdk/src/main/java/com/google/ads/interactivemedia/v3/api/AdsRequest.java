// Stand-in for the Google IMA SDK v3 (the 2015-16 API is not on Maven Central): an ad request (tag URL and display container).
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
    private String adTagUrl;
    private AdDisplayContainer container;

    public void setAdTagUrl(String url) {
        adTagUrl = url;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer container) {
        this.container = container;
    }
}
