// Stand-in for the Kakao SDK: one part of a KakaoLink message (text, image, web link or button).
package com.kakao.kakaolink.internal;

public class LinkObject {
    public final String type;
    public final String text;
    public final Action action;

    LinkObject(String type, String text, Action action) {
        this.type = type;
        this.text = text;
        this.action = action;
    }

    public static LinkObject newLink(String text, Action action) {
        return new LinkObject("link", text, action);
    }

    public static LinkObject newObject(String type, String text, Action action) {
        return new LinkObject(type, text, action);
    }
}
