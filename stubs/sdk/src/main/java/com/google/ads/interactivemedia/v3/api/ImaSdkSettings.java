// Stand-in for the Google IMA SDK v3 (the 2015-16 API is not on Maven Central): SDK settings (defaults only).
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
}
