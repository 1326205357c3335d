/*
 * Describes one playable media file and moves it through a Parcel; CREATOR makes a blank instance
 * and fills it with readFromParcel, which lets lists of these be restored from their class name.
 */
package tv.pandora.prismadp_lib.data;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class MediaFileInfo extends BaseData {
    public String id;
    public String url;
    public String height;
    public String width;
    public String bitrate;
    public String type;

    public String delivery;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Write order differs from declaration order, with url last; readFromParcel mirrors it, so
        // both must change together.
        dest.writeString(id);
        dest.writeString(height);
        dest.writeString(width);
        dest.writeString(bitrate);
        dest.writeString(type);
        dest.writeString(delivery);
        dest.writeString(url);
    }

    @Override
    public final void readFromParcel(Parcel src) {
        super.readFromParcel(src);

        this.id = src.readString();
        this.height = src.readString();
        this.width = src.readString();
        this.bitrate = src.readString();
        this.type = src.readString();
        this.delivery = src.readString();
        this.url = src.readString();
    }

    /** Rebuilds an instance from a parcel; CreativeInfo reads its mediaFiles list through this. */
    public static final Parcelable.Creator<MediaFileInfo> CREATOR = new Parcelable.Creator<MediaFileInfo>() {
        @Override
        public MediaFileInfo createFromParcel(Parcel source) {
            // Each parcel entry gets a fresh instance, so old and new values never mix.
            MediaFileInfo info = new MediaFileInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public MediaFileInfo[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new MediaFileInfo[size];
        }
    };
}
