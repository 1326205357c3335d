// Stand-in for the Kakao SDK KakaoLink (KakaoTalk sharing cannot be had): messages build, but sending
// always fails with KakaoParameterException.
package com.kakao.kakaolink;

import android.content.Context;

import com.kakao.util.KakaoParameterException;

public class KakaoLink {
    private KakaoLink() {
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(String message, Context context) throws KakaoParameterException {
        throw new KakaoParameterException(KakaoParameterException.ERROR_CODE.NOT_SUPPORTED, "KakaoTalk link is not available");
    }
}
