/*
 * Holds an ad's click-through target, its click tracking id and two URL lists, and moves them
 * through a Parcel in a fixed order: two strings, then the tracking list, then the custom click
 * list.
 */
package tv.pandora.prismadp_lib.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class VideoClicksInfo extends BaseData {
    public String clickThrough;
    public String clickTrackingId;
    public ArrayList<String> trackingURL = new ArrayList<>();
    public ArrayList<String> customClickURL = new ArrayList<>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(clickThrough);
        dest.writeString(clickTrackingId);
        // writeStringList writes each list's length before its entries, so the reader can rebuild
        // a list of any size, including an empty one.
        dest.writeStringList(trackingURL);
        dest.writeStringList(customClickURL);
    }

    @Override
    public final void readFromParcel(Parcel src) {
        super.readFromParcel(src);

        this.clickThrough = src.readString();
        this.clickTrackingId = src.readString();
        src.readStringList(this.trackingURL);
        src.readStringList(this.customClickURL);
    }

    /** Rebuilds an instance from a parcel; CreativeInfo reads its videoClicksInfo through this. */
    public static final Parcelable.Creator<VideoClicksInfo> CREATOR = new Parcelable.Creator<VideoClicksInfo>() {
        @Override
        public VideoClicksInfo createFromParcel(Parcel source) {
            // A new instance starts with empty lists before readStringList fills them.
            VideoClicksInfo info = new VideoClicksInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public VideoClicksInfo[] newArray(int size) {
            return new VideoClicksInfo[size];
        }
    };
}
