/*
 * Holds the policy for showing a call-to-action prompt: an on/off flag, a priority, two
 * String-keyed integer maps, a display delay, an account-age range, the weekdays on which it may
 * show and a daily maximum. getAvailablePeriod turns the account-age array into a pair in which -1
 * means no upper bound. checkCTAShowDate builds a bitmask from displayDays and tests today's bit
 * against it. Fields are parceled in one fixed order, and a policy counts as complete only when
 * coolTimeDay is present.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;
import java.util.Map;

public class TrackCTAPolicy extends BeatModel {

    public static String CTA_TYPE_REVIEW = "request_app_review";
    public static String CTA_TYPE_INVITE = "request_friend_invite";

    /**
     * One bit per weekday, indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday is 0x01 and Saturday
     * is 0x40.
     */
    public static final int[] DAY_OF_WEEKS = new int[] {
            0x01, // Sunday
            0x02,
            0x04,
            0x08,
            0x10,
            0x20,
            0x40
    };

    @JsonProperty("enable")
    private boolean enable;

    @JsonProperty("priority")
    private int priority;

    @JsonProperty("min_play_time")
    private Map<String, Integer> minDailyPlayTime;

    @JsonProperty("display_delay")
    private int displayDelay;

    /**
     * getAvailablePeriod reads elements 0 and 1, so a non-null array needs at least two entries;
     * -1 in the second means no upper limit.
     */
    @JsonProperty("account_age")
    private int[] accountAge;

    @JsonProperty("cool_time_day")
    private Map<String, Integer> coolTimeDay;

    /**
     * checkCTAShowDate turns each value n into bit 1 << n, so 0 means Sunday and 6 means Saturday,
     * matching DAY_OF_WEEKS.
     */
    @JsonProperty("display_day")
    private int[] displayDays;

    @JsonProperty("max_allowed_at_day")
    private int maxAllowedAtDay;

    public TrackCTAPolicy() {
        super();
    }

    @Override
    public boolean isComplete() {
        // Only coolTimeDay decides completeness; the other fields may still be defaults.
        return coolTimeDay != null;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Map<String, Integer> getMinDailyPlayTime() {
        return minDailyPlayTime;
    }

    public void setMinDailyPlayTime(Map<String, Integer> minDailyPlayTime) {
        this.minDailyPlayTime = minDailyPlayTime;
    }

    public int getDisplayDelay() {
        return displayDelay;
    }

    public void setDisplayDelay(int displayDelay) {
        this.displayDelay = displayDelay;
    }

    public int[] getAccountAge() {
        return accountAge;
    }

    public void setAccountAge(int[] accountAge) {
        this.accountAge = accountAge;
    }

    public Map<String, Integer> getCoolTimeDay() {
        return coolTimeDay;
    }

    public void setCoolTimeDay(Map<String, Integer> coolTimeDay) {
        this.coolTimeDay = coolTimeDay;
    }

    public int[] getDisplayDays() {
        return displayDays;
    }

    public void setDisplayDays(int[] displayDays) {
        this.displayDays = displayDays;
    }

    public int getMaxAllowedAtDay() {
        return maxAllowedAtDay;
    }

    public void setMaxAllowedAtDay(int maxAllowedAtDay) {
        this.maxAllowedAtDay = maxAllowedAtDay;
    }

    /**
     * Gives (0, 0) when accountAge is null; [7, -1] gives (7, Integer.MAX_VALUE) and [0, 30] gives
     * (0, 30).
     */
    public Pair<Integer, Integer> getAvailablePeriod() {
        Pair<Integer, Integer> period = new Pair<>(0, 0);

        if (accountAge != null) {
            period = new Pair<>(accountAge[0], (accountAge[1] == -1 ? Integer.MAX_VALUE : accountAge[1]));
        }

        return period;
    }

    public boolean checkCTAShowDate() {
        Calendar cal = Calendar.getInstance();
        // Calendar reports Sunday as 1 and Saturday as 7 in the device's default time zone, so
        // subtracting 1 indexes DAY_OF_WEEKS.
        int today = DAY_OF_WEEKS[cal.get(Calendar.DAY_OF_WEEK) - 1];

        int dayOfWeeks = 0;
        if (displayDays != null) {
            for (int days : displayDays) {
                // For example, displayDays {1, 3} gives 0x02 | 0x08 = 0x0A; a null or empty array
                // leaves 0, which matches no day.
                dayOfWeeks |= (1 << days);
            }
        }

        // today holds a single bit, so this is true only when that day's bit is set; with 0x0A,
        // Monday (0x02) passes and Sunday (0x01) does not.
        return (dayOfWeeks & today) == today;
    }

    /* Parcelable */
    @Override
    public int getParcelVersion() {
        // Version number handed to BeatModel; reading here does not branch on it.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(enable ? 1 : 0);
        dest.writeInt(priority);
        // The maps are written with writeMap and read back with readHashMap, so after a round trip
        // they are HashMaps.
        dest.writeMap(minDailyPlayTime);
        dest.writeInt(displayDelay);
        // A null int array is written so that createIntArray returns null, and getAvailablePeriod
        // then falls back to (0, 0).
        dest.writeIntArray(accountAge);
        dest.writeMap(coolTimeDay);
        dest.writeIntArray(displayDays);
        dest.writeInt(maxAllowedAtDay);
    }

    protected TrackCTAPolicy(Parcel source) {
        super(source);
        if (!validParcelable) {
            return;
        }

        // Read in exactly the order writeToParcel writes, starting after the base class's own
        // part.
        enable = source.readInt() == 1;
        priority = source.readInt();
        minDailyPlayTime = source.readHashMap(getClassLoader());
        displayDelay = source.readInt();
        accountAge = source.createIntArray();
        coolTimeDay = source.readHashMap(getClassLoader());
        displayDays = source.createIntArray();
        maxAllowedAtDay = source.readInt();
    }

    /**
     * Parcelable entry point; it delegates to the protected constructor, which returns early when
     * the base class reports an invalid parcel.
     */
    public static final Creator<TrackCTAPolicy> CREATOR = new Creator<TrackCTAPolicy>() {
        public TrackCTAPolicy createFromParcel(Parcel source) {
            return new TrackCTAPolicy(source);
        }

        public TrackCTAPolicy[] newArray(int i) {
            return new TrackCTAPolicy[i];
        }
    };
}
