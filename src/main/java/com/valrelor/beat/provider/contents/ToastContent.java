/*
 * Describes one toast to show: a kind from TYPE, a title, a body, an optional user, an Intent and
 * an exposure time. The fields are public, and each setter returns this so calls can be chained,
 * as in new ToastContent(TYPE.ERROR).setTitle(t).setBody(b). Unlike the other contents, it keeps
 * its data in plain fields rather than in the inherited values store.
 */
package com.valrelor.beat.provider.contents;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class ToastContent extends BaseContent {
    public static final Parcelable.Creator<ToastContent> CREATOR = new Parcelable.Creator<ToastContent>() {
        @Override
        public final ToastContent createFromParcel(Parcel parcel) {
            return new ToastContent(parcel);
        }

        @Override
        public final ToastContent[] newArray(int size) {
            return new ToastContent[size];
        }
    };

    public enum TYPE {
        DEFAULT, MIX, CHANNEL, USER, ERROR, PLAY_WITH_HEART, PLAY_ON_RADIO
    }

    public final TYPE getType() {
        // The type can be null after the Parcel constructor or after new ToastContent(null);
        // either way it reads as DEFAULT.
        return (type == null) ? TYPE.DEFAULT : type;
    }

    public String title;
    public String body;
    public UserContent user;
    public Intent intent;
    /**
     * Stays 0 until setExposureTime is called.
     */
    public int exposureTime;
    public TYPE type;

    public final ToastContent setTitle(String title) {
        this.title = title;
        return this;
    }

    public final ToastContent setBody(String body) {
        this.body = body;
        return this;
    }

    public final ToastContent setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    // the argument is ignored; the exposure time is always 2500
    public final ToastContent setExposureTime(int exposureTime) {
        this.exposureTime = 2500;
        return this;
    }

    public ToastContent(Parcel parcel) {
        super(parcel);
    }

    public ToastContent() {
        super();
        type = TYPE.DEFAULT;
    }


    public ToastContent(TYPE type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ToastContent{" +
                "type=" + type +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", user=" + user +
                ", intent=" + intent +
                ", exposureTime=" + exposureTime +
                '}';
    }
}
