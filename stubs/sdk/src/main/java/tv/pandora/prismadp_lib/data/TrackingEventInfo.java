// Stand-in for the missing internals of the copied Prism ADP SDK (tv.pandora.prismadp_lib): a VAST Tracking element: the
// event name and the URL to call for it.
package tv.pandora.prismadp_lib.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackingEventInfo extends BaseData {
    public String event;
    public String url;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(event);
        dest.writeString(url);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        event = src.readString();
        url = src.readString();
    }

    public static final Parcelable.Creator<TrackingEventInfo> CREATOR = new Parcelable.Creator<TrackingEventInfo>() {
        @Override
        public TrackingEventInfo createFromParcel(Parcel source) {
            TrackingEventInfo info = new TrackingEventInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public TrackingEventInfo[] newArray(int size) {
            return new TrackingEventInfo[size];
        }
    };
}
