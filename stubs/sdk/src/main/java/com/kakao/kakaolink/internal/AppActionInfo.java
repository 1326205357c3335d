// Stand-in for the Kakao SDK: app launch parameters of one OS for a KakaoLink app button.
package com.kakao.kakaolink.internal;

public class AppActionInfo {
    public final String os;
    public final String executeParam;
    public final String marketParam;

    public AppActionInfo(String os, String executeParam, String marketParam) {
        this.os = os;
        this.executeParam = executeParam;
        this.marketParam = marketParam;
    }
}
