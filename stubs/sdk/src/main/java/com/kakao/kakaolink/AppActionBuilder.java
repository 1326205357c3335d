// Stand-in for the Kakao SDK: collects the per-OS launch parameters into an app action.
package com.kakao.kakaolink;

import com.kakao.kakaolink.internal.Action;
import com.kakao.kakaolink.internal.AppActionInfo;

import java.util.ArrayList;
import java.util.List;

public class AppActionBuilder {
    private final List<AppActionInfo> infos = new ArrayList<AppActionInfo>();

    public AppActionBuilder addActionInfo(AppActionInfo info) {
        infos.add(info);
        return this;
    }

    public Action build() {
        return Action.newActionApp(infos.toArray(new AppActionInfo[infos.size()]), null);
    }
}
