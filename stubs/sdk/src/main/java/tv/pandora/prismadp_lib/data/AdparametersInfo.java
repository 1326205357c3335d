// Stand-in for the missing internals of the copied Prism ADP SDK (tv.pandora.prismadp_lib): a VAST AdParameters element:
// its id attribute (key) and its text (data).
package tv.pandora.prismadp_lib.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AdparametersInfo extends BaseData {
    public String key;
    public String data;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(key);
        dest.writeString(data);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        key = src.readString();
        data = src.readString();
    }

    public static final Parcelable.Creator<AdparametersInfo> CREATOR = new Parcelable.Creator<AdparametersInfo>() {
        @Override
        public AdparametersInfo createFromParcel(Parcel source) {
            AdparametersInfo info = new AdparametersInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public AdparametersInfo[] newArray(int size) {
            return new AdparametersInfo[size];
        }
    };
}
