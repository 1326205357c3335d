/*
 * Base for the API models: each subclass is filled from JSON through its annotated fields and can
 * be passed in an Android Parcel. writeToParcel always writes a header first: a fixed marker, the
 * subclass's getParcelVersion value, then the _type string. After that come the subclass's own
 * fields. The Parcel constructor reads that header back in the same order and throws
 * IllegalStateException when the marker or the version differs. So a subclass's Parcel constructor
 * must call super(in) first and then read its fields in the exact order its writeToParcel wrote
 * them. writeDate and readDate give a shared encoding for nullable dates.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.responses.BeatResultTypes;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.net.NetworkSession;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@BeatResultTypes
public abstract class BeatModel implements Parcelable, Serializable {
    private static final String LTAG = "beat.model";

    /**
     * Written first in every parcel and checked first on read; a parcel whose first int differs is
     * rejected before anything else is read.
     */
    public static final int BEAT_MODEL_MAGIC = 0x4245;

    protected static final byte BYTE_FALSE = 0x00;
    protected static final byte BYTE_TRUE = 0x01;

    @JsonProperty("_type")
    private String _type;

    /**
     * Set true only after both header checks pass; on a version mismatch the constructor throws,
     * so no instance is built in that case.
     */
    protected boolean validParcelable;

    @JsonIgnore
    public NetworkSession getSession() {
        return SessionBuilder.defaultBuilder().with(BeatApp.getInstance());
    }

    @JsonIgnore
    public abstract int getParcelVersion();

    @JsonIgnore
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(BEAT_MODEL_MAGIC);
        dest.writeInt(getParcelVersion());
        dest.writeString(this._type);
    }

    protected BeatModel(final Parcel in) {
        if (in.readInt() != BEAT_MODEL_MAGIC) {
            Log.e(LTAG, "invalid parcelable data");
            Log.e(LTAG, "trace = " + Log.getStackTraceString(new RuntimeException()));

            throw new IllegalStateException("invalide parcelable data");
        }

        int version = in.readInt();
        // getParcelVersion is called from the constructor before subclass fields are set, so it
        // must return a constant that does not depend on them.
        if (version != getParcelVersion())  {
            Log.e(LTAG, "version mis match ( expected = " + getParcelVersion() + ", but = " + version);
            validParcelable = false;
            throw new IllegalStateException("version mis match ( expected = " + getParcelVersion() + ", but = " + version);
        }

        validParcelable = true;
        this._type = in.readString();
    }

    public BeatModel() {
    }

    protected void writeDate(Parcel dest, Date date) {
        if (date == null) {
            // -1 marks a null date in the parcel.
            dest.writeLong(-1);
        } else {
            dest.writeLong(date.getTime());
        }
    }

    protected Date readDate(Parcel in) {
        long time = in.readLong();
        // Any stored value of zero or below becomes null, so the -1 written for a null date comes
        // back as null.
        return time > 0L ? new Date(time) : null;
    }

    protected ClassLoader getClassLoader() {
        // Subclasses pass this loader to readParcelable and readMap so nested models can be found.
        return this.getClass().getClassLoader();
    }

    @JsonIgnore
    public abstract boolean isComplete();

    public String getModelType() {
        return _type;
    }
}
