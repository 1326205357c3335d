// Stand-in for the Google IMA SDK v3 (the 2015-16 API is not on Maven Central): an ad error.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
