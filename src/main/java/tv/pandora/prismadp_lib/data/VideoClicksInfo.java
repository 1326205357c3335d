package tv.pandora.prismadp_lib.data;

import android.os.Parcel;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class VideoClicksInfo extends BaseData {
    public String clickThrough;
    public String clickTrackingId;
    /**
     * Lists start empty rather than null, so writeStringList has a list to write.
     */
    public ArrayList<String> trackingURL = new ArrayList<>();
    public ArrayList<String> customClickURL = new ArrayList<>();

    /**
     * Two strings then two string lists; readFromParcel must read them in this same order after
     * BaseData's fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(clickThrough);
        dest.writeString(clickTrackingId);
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
}
