/*
 * Holds one stored radio alarm as column values: a day-of-week bit mask, hour, minute, channel id,
 * name and type, and enabled and repeat flags kept as 1 or 0. An object comes from the field
 * constructor, from a database cursor by column name, or from a Parcel. writeToParcel writes the
 * same fields in the order the Parcel constructor reads them. Equality depends only on the row id.
 */
package com.valrelor.beat.alarms;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.provider.contents.BaseContent;

public class AlarmContent extends BaseContent {
    /**
     * 새로운 알람 객체를 만든다.
     */
    public AlarmContent(int dayOfWeek, int hourOfDay, int minute, int channelId, String channelName, String channelType, boolean enabled, boolean isRepeat) {
        super();
        this.setDayOfWeek(dayOfWeek);
        this.setHourOfDay(hourOfDay);
        this.setMinute(minute);
        this.setChannelId(channelId);
        this.setChannelName(channelName);
        this.setChannelType(channelType);
        this.setEnabled(enabled);
        this.setRepeat(isRepeat);
    }


    /**
     * Each column is looked up by name, so the cursor must include all nine; enabled and repeat
     * are true only for a stored 1.
     */
    public AlarmContent(Cursor cursor) {
        super();
        setRowId(cursor.getLong(cursor
                .getColumnIndex("_id")));
        setDayOfWeek(cursor.getInt(cursor
                .getColumnIndex("day_of_week")));
        setHourOfDay(cursor.getInt(cursor
                .getColumnIndex("hour_of_day")));
        setMinute(cursor.getInt(cursor
                .getColumnIndex("minute")));
        setChannelId(cursor
                .getInt(cursor
                        .getColumnIndex("radio_alarm_channel_id")));
        setChannelName(cursor.getString(cursor
                .getColumnIndex("radio_alarm_channel_name")));
        setChannelType(cursor.getString(cursor
                .getColumnIndex("radio_alarm_channel_type")));
        setEnabled(cursor.getInt(cursor
                .getColumnIndex("enabled")) == 1);
        setRepeat(cursor.getInt(cursor
                .getColumnIndex("repeat")) == 1);
    }

    /**
     * The field constructor leaves the row id unset until this is called.
     */
    public final void setRowId(Long rowId) {
        values.put("_id", rowId);
    }

    public final Long getRowId(){
        return values.getAsLong("_id");
    }

    public final void setDayOfWeek(int dateOfWeek) {
        values.put("day_of_week", dateOfWeek);
    }

    public final int getDayOfWeek() {
        // Integer getters unbox the stored value, so reading a key that was never set throws
        // NullPointerException.
        return values.getAsInteger("day_of_week");
    }

    public final void setHourOfDay(int hourOfDay) {
        values.put("hour_of_day", hourOfDay);
    }

    public final int getHourOfDay() {
        return values.getAsInteger("hour_of_day");
    }

    public final void setMinute(int minute) {
        values.put("minute", minute);
    }

    public final int getMinute() {
        return values.getAsInteger("minute");
    }

    public final void setChannelId(int channelId) {
        values.put("radio_alarm_channel_id",
                channelId);
    }

    public final int getChannelId() {
        return values
                .getAsInteger("radio_alarm_channel_id");
    }

    public final void setChannelName(String channelName) {
        values.put("radio_alarm_channel_name",
                channelName);
    }

    public final String getChannelName() {
        return values
                .getAsString("radio_alarm_channel_name");
    }

    /**
     * Private with no getter; writeToParcel reads this key straight from values instead.
     */
    private void setChannelType(String channelType) {
        values.put("radio_alarm_channel_type",
                channelType);
    }

    public final void setEnabled(boolean enabled) {
        values.put("enabled", enabled ? 1 : 0);
    }

    public final boolean isEnabled() {
        return values.getAsBoolean("enabled");
    }

    public final void setRepeat(boolean isRepeat) {
        values.put("repeat", isRepeat ? 1
                : 0);
    }

    public final boolean isRepeat() {
        return values.getAsBoolean("repeat");
    }

    public static final Parcelable.Creator<AlarmContent> CREATOR = new Parcelable.Creator() {
        public AlarmContent createFromParcel(Parcel in) {
            return new AlarmContent(in);
        }

        public AlarmContent[] newArray(int size) {
            return new AlarmContent[size];
        }
    };


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    public AlarmContent(Parcel in) {
        setRowId(in.readLong());
        setDayOfWeek(in.readInt());
        setHourOfDay(in.readInt());
        setMinute(in.readInt());
        setChannelId(in.readInt());
        setChannelName(in.readString());
        setChannelType(in.readString());
        setEnabled(in.readInt() == 1);
        setRepeat(in.readInt() == 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AlarmContent that = (AlarmContent) o;

        // Alarms are equal when their row ids match or both are unset, whatever their times or
        // channels.
        return getRowId() != null ? getRowId().equals(that.getRowId()) : that.getRowId() == null;

    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // getRowId is unboxed here, so an alarm without a row id cannot be written to a Parcel.
        out.writeLong(getRowId());
        out.writeInt(getDayOfWeek());
        out.writeInt(getHourOfDay());
        out.writeInt(getMinute());
        out.writeInt(getChannelId());
        out.writeString(getChannelName());
        out.writeString(values.getAsString("radio_alarm_channel_type"));
        out.writeInt(isEnabled() ? 1 : 0);
        out.writeInt(isRepeat() ? 1 : 0);
    }

    /**
     * 파라미터 요일이 설정되어 있는지 여부를 반환
     *
     * @param index
     *            - 요일숫자
     * @return true : 설정되어 있음, false : 설정되어 있지 않음
     */
    public final boolean isEnabledDayOfWeek(int index) {
        // All bits of the chosen DAY_OF_WEEKS entry must be set in the mask. For an entry of 4 and
        // a stored mask of 5, 5 & 4 is 4, so the day counts; with a mask of 3, 3 & 4 is 0, so it
        // does not. index must lie inside DAY_OF_WEEKS.
        return (getDayOfWeek() & AlarmHelper.DAY_OF_WEEKS[index]) == AlarmHelper.DAY_OF_WEEKS[index];
    }
}
