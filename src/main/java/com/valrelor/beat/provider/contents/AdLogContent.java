/*
 * Holds one ad log record as column-keyed values in the inherited values map, built from ad
 * details, a database row or a Parcel. The details constructor stamps the current time, and the
 * getters read the same keys back.
 */
package com.valrelor.beat.provider.contents;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

public class AdLogContent extends BaseContent {

    public static final Parcelable.Creator<AdLogContent> CREATOR =
            new Parcelable.Creator<AdLogContent>() {
                @Override
                public AdLogContent createFromParcel(Parcel in) {
                    return new AdLogContent(in);
                }

                @Override
                public AdLogContent[] newArray(int size) {
                    return new AdLogContent[size];
                }
            };

    public AdLogContent(int adId, String placementId, String network, String logType) {
        values.put("ad_log_ad_id", adId);
        values.put("ad_log_placement", placementId);
        values.put("ad_log_network", network);
        values.put("ad_log_type", logType);

        // The timestamp is the construction time, not the time the record is stored.
        long timestamp = System.currentTimeMillis();
        values.put("ad_log_timestamp", timestamp);
    }

    public AdLogContent(Parcel in) {
        super(in);
    }

    /**
     * Copies every column of the cursor's current row under its own column name, so the row must
     * use the ad_log_* names for the getters to find them.
     */
    public AdLogContent(Cursor c) {

        super();

        ContentValues newValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, newValues);
        super.getContentValues().putAll(newValues);
    }

    @Override
    public final ContentValues getContentValues() {
        return super.getContentValues();
    }

    public final void setId(long id) {
        // ad_log_id is only written here; no getter reads it.
        values.put("ad_log_id", id);
    }

    public final int getAdId() {
        // Unboxes, so a missing ad_log_ad_id throws NullPointerException; getAdTimestamp behaves
        // the same way.
        return values.getAsInteger("ad_log_ad_id");
    }

    public final String getAdPlacementId() {
        return values.getAsString("ad_log_placement");
    }

    public final String getAdNetwork() {
        return values.getAsString("ad_log_network");
    }

    public final String getAdLogType() {
        return values.getAsString("ad_log_type");
    }

    public final long getAdTimestamp() {
        return values.getAsLong("ad_log_timestamp");
    }
}
