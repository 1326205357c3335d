/*
 * Carries one ad's ids, impression URLs and creatives through a Parcel, after the base class's own
 * data; readFromParcel must read fields in exactly the order writeToParcel writes them.
 */
package tv.pandora.prismadp_lib.data;

import android.os.Parcel;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class AdInfo extends BaseData {

    public String adId;
    public String adSystem;
    public String adTitle;
    public ArrayList<String> impression = new ArrayList<>();

    public ArrayList<CreativeInfo> creatives = new ArrayList<>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(adId);
        dest.writeString(adSystem);
        dest.writeString(adTitle);
        dest.writeStringList(impression);
        // CreativeInfo has no CREATOR, so each creative is written and read by its own methods.
        dest.writeInt(creatives.size());
        for (CreativeInfo creative : creatives) {
            creative.writeToParcel(dest, flags);
        }
    }

    @Override
    public final void readFromParcel(Parcel src) {
        super.readFromParcel(src);

        this.adId = src.readString();
        this.adSystem = src.readString();
        this.adTitle = src.readString();
        src.readStringList(this.impression);
        // Reads the count written before the creatives and appends one new CreativeInfo for each;
        // a count of zero adds nothing, and entries already in the list are kept.
        for (int count = src.readInt(); count > 0; count--) {
            CreativeInfo creative = new CreativeInfo();
            creative.readFromParcel(src);
            this.creatives.add(creative);
        }
    }
}
