/*
 * Holds one creative's timing, media files, tracking events, click info, ad parameters, poster URL
 * and skip offset, and flattens them into a Parcel in a fixed order that readFromParcel replays
 * exactly; any mismatch shifts every later field.
 */
package tv.pandora.prismadp_lib.data;

import android.os.Parcel;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class CreativeInfo extends BaseData {
    public String sequence;
    public String id;
    public String duration;

    public ArrayList<TrackingEventInfo> trackingEvents = new ArrayList<>();

    public ArrayList<MediaFileInfo> mediaFiles = new ArrayList<>();

    public VideoClicksInfo videoClicksInfo;

    public ArrayList<AdparametersInfo> adParam = new ArrayList<>();
    public String mediaPosterUrl;
    public Integer skipoffset;


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(sequence);
        dest.writeString(id);
        dest.writeString(duration);
        // writeList stores each element with its class name, so readList needs a class loader that
        // can find the element type's CREATOR.
        dest.writeList(trackingEvents);
        dest.writeList(mediaFiles);
        // A null videoClicksInfo is written as a null marker and reads back as null.
        dest.writeParcelable(videoClicksInfo, 0);
        dest.writeList(adParam);
        dest.writeString(mediaPosterUrl);
        // writeValue keeps a null skipoffset apart from any number, which a plain int could not
        // do.
        dest.writeValue(skipoffset);
    }

    @Override
    public final void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        this.sequence = src.readString();
        this.id = src.readString();
        this.duration = src.readString();
        src.readList(this.trackingEvents, TrackingEventInfo.class.getClassLoader());
        src.readList(this.mediaFiles, MediaFileInfo.class.getClassLoader());
        this.videoClicksInfo = src.readParcelable(VideoClicksInfo.class.getClassLoader());
        src.readList(this.adParam, AdparametersInfo.class.getClassLoader());
        this.mediaPosterUrl = src.readString();
        this.skipoffset = (Integer) src.readValue(Integer.class.getClassLoader());
    }

}
