// Stand-in for the Kakao SDK: builds a KakaoLink message. Each kind of part may be added once.
package com.kakao.kakaolink;

import com.kakao.kakaolink.internal.Action;
import com.kakao.kakaolink.internal.LinkObject;
import com.kakao.util.KakaoParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class KakaoTalkLinkMessageBuilder {
    public final AtomicInteger textType = new AtomicInteger(0);
    public final AtomicInteger imageType = new AtomicInteger(0);
    public final AtomicInteger buttonType = new AtomicInteger(0);
    public final AtomicInteger linkType = new AtomicInteger(0);
    public final List<LinkObject> linkObjList = new ArrayList<LinkObject>();

    KakaoTalkLinkMessageBuilder() {
    }

    private static void once(AtomicInteger counter, String what) throws KakaoParameterException {
        if (counter.getAndIncrement() == 1) {
            throw new KakaoParameterException(KakaoParameterException.ERROR_CODE.DUPLICATE_OBJECTS_USED,
                    what + " already added. each type can be added once, at most.");
        }
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        once(textType, "textType");
        linkObjList.add(LinkObject.newObject("label", text, null));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addImage(String url, int width, int height) throws KakaoParameterException {
        once(imageType, "imageType");
        linkObjList.add(LinkObject.newObject("image", url + "#" + width + "x" + height, null));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
        once(linkType, "linkType");
        linkObjList.add(LinkObject.newObject("link", text, Action.newActionApp(null, url)));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text, Action action) throws KakaoParameterException {
        once(buttonType, "buttonType");
        linkObjList.add(LinkObject.newObject("button", text, action));
        return this;
    }

    /** The message as JSON text. */
    public String build() throws KakaoParameterException {
        JSONArray parts = new JSONArray();
        try {
            for (LinkObject object : linkObjList) {
                JSONObject part = new JSONObject();
                part.put("objtype", object.type);
                part.put("text", object.text);
                if (object.action != null && object.action.url != null) part.put("url", object.action.url);
                parts.put(part);
            }
        } catch (JSONException e) {
            throw new KakaoParameterException(KakaoParameterException.ERROR_CODE.NOT_SUPPORTED, e.getMessage());
        }
        return parts.toString();
    }
}
