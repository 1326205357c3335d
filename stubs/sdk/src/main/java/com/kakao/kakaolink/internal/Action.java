// Stand-in for the Kakao SDK: the action of a KakaoLink button or link (open the app with parameters).
package com.kakao.kakaolink.internal;

public class Action {
    public final AppActionInfo[] actionInfos;
    public final String url;

    private Action(AppActionInfo[] actionInfos, String url) {
        this.actionInfos = actionInfos;
        this.url = url;
    }

    public static Action newActionApp(AppActionInfo[] actionInfos, String url) {
        return new Action(actionInfos, url);
    }
}
