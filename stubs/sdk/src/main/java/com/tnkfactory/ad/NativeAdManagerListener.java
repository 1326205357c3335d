// Stand-in for the Tnk native ad SDK: ad loading callbacks.
package com.tnkfactory.ad;

public interface NativeAdManagerListener {
    void onLoad();

    void onFailure(int errorCode);
}
