/*
 * Holds one user's profile, plus the follow relation with the signed-in user, as keyed values in
 * the inherited store. It is built from an API User, a sync map, a database cursor row, a Parcel,
 * or Java serialization. getUser() turns it back into a User without the picture URL or follow
 * fields. update() merges a newer copy of the same user and keeps the follow state when the newer
 * copy leaves it unknown (0). Java serialization writes only seven string fields through
 * writeObject and readObject, which must stay in the same order.
 */
package com.valrelor.beat.provider.contents;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.User;
import com.valrelor.beat.utils.NullSafeMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class UserContent extends BaseContent implements Serializable {
    public UserContent(Parcel parcel) {
        super(parcel);
    }

    /**
     * Stream version for serialization; changing it makes earlier serialized instances fail to
     * read.
     */
    private static final long serialVersionUID = 34082917392817L;
    public static final Parcelable.Creator<UserContent> CREATOR = new Parcelable.Creator<UserContent>() {
        @Override
        public final UserContent createFromParcel(Parcel parcel) {
            return new UserContent(parcel);
        }

        @Override
        public final UserContent[] newArray(int size) {
            return new UserContent[size];
        }
    };

    public UserContent() {
    }

    public UserContent(User user) {
        // Builds with follow state 0 and no follow dates, so a later update() with this copy keeps
        // the target's follow state.
        this(user, 0, null, 0, null);
    }

    /**
     * The follow codes and their dates come from the arguments, not from the User. isCurrentUser
     * is not set here.
     */
    public UserContent(User user, int followedByMe, Date followedByMeAt, int followMe, Date followMeAt) {
        setUserId(user.getId());
        setUserEncodedId(user.getEncodedId());
        setName(user.getName());
        setEmail(user.getEmail());
        setBirthDate(user.getBirthday());
        setPictureUrl(user.getPictureUrl());
        setBlurredPictureUrl(user.getBlurredPictureUrl());
        setDominantColor(user.getDominantColor());
        setDescription(user.getDescription());
        setFolloweesNumber(user.getFolloweesNumber());
        setFollowersNumber(user.getFollowersNumber());
        setGender(user.getGender());
        setFollowedByMe(followedByMe);
        setFollowedByMeAt(followedByMeAt);
        setFollowMe(followMe);
        setFollowMeAt(followMeAt);
        setCreatedAt(user.getCreatedAt());
        setHideFollowee(user.isHideFollowee());
        setHideFollower(user.isHideFollower());
        setInvitationCode(user.getInvitationCode());
        setInvitationHostId(user.getInvitationHostId());
        setInvitationCodeApplicable(user.isInvitationCodeApplicable());
        setCountryCode(user.getCountryCode());
        setParentalAdvisory(user.getParentalAdvisory());
    }

    /**
     * Reads the sync map through NullSafeMap. Some incoming keys differ from the stored ones: id
     * goes to user_id, encoded_id to user_encoded_id, followers_count to followers_number, and
     * followees_count to followees_number.
     */
    public UserContent(Map<String, Object> syncItem) {
        NullSafeMap<String, Object> map = new NullSafeMap<String, Object>(syncItem);
        setUserId(map.getAsString("id"));
        setUserEncodedId(map.getAsString("encoded_id"));
        setName(map.getAsString("name"));
        setEmail(map.getAsString("email"));
        setGender(map.getAsString("gender"));
        setBirthDate(parseDate(map.getAsString("birth_date")));
        setFollowersNumber(map.getAsInt("followers_count"));
        setFolloweesNumber(map.getAsInt("followees_count"));
        setPictureUrl(map.getAsString("picture_url"));
        setBlurredPictureUrl(map.getAsString("blurred_picture_url"));
        setDominantColor(map.getAsString("dominant_color"));
        setDescription(map.getAsString("description"));
        // 2: following, 1: not following; 0 (unknown) is skipped by update()
        setFollowedByMe(map.getAsBoolean("followed_by_me") ? 2 : 1);
        setFollowedByMeAt(parseDate(map.getAsString("followed_by_me_at")));
        // Uses the same coding as followed_by_me: 2 when the user follows me, otherwise 1.
        setFollowMe(map.getAsBoolean("follow_me") ? 2 : 1);
        setFollowMeAt(parseDate(map.getAsString("follow_me_at")));
        setCreatedAt(parseDate(map.getAsString("created_at")));
        setHideFollowee(map.getAsBoolean("hide_followee"));
        setHideFollower(map.getAsBoolean("hide_follower"));
        setInvitationCode(map.getAsString("invitation_code"));
        setInvitationHostId(map.getAsString("invitation_host_id"));
        setInvitationCodeApplicable(map.getAsBoolean("invitation_code_applicable"));
        setCountryCode(map.getAsString("country_code"));
        setParentalAdvisory(map.getAsBoolean("parental_advisory"));
    }

    /**
     * Copies every column of the cursor's current row into values under its column name. The row's
     * column names must therefore match the keys the getters read, such as user_id and
     * followers_number.
     */
    public UserContent(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        getContentValues().putAll(contentValues);
    }

    private void setUserId(String id) {
        values.put("user_id", id);
    }

    public final String getUserId() {
        return values.getAsString("user_id");
    }

    private void setUserEncodedId(String id) {
        values.put("user_encoded_id", id);
    }

    public final String getUserEncodedId() {
        return values.getAsString("user_encoded_id");
    }

    public final void setName(String name) {
        values.put("name", name);
    }

    public final String getName() {
        return values.getAsString("name");
    }

    private void setEmail(String email) {
        values.put("email", email);
    }

    public final String getEmail() {
        return values.getAsString("email");
    }

    public final void setFolloweesNumber(int followeesNumber) {
        values.put("followees_number", followeesNumber);
    }

    /**
     * Like the other primitive getters here, this unboxes what the store returns, so the key must
     * hold a value.
     */
    public final int getFolloweesNumber() {
        return values.getAsInteger("followees_number");
    }

    private void setFollowersNumber(int followeesNumber) {
        values.put("followers_number", followeesNumber);
    }

    private int getFollowersNumber() {
        return values.getAsInteger("followers_number");
    }

    private void setPictureUrl(String pictureUrl) {
        values.put("picture_url", pictureUrl);
    }

    public final String getPictureUrl() {
        return values.getAsString("picture_url");
    }

    public final String getPictureUrl(int size) {
        String origin = getPictureUrl();
        // Appends the size and the URL's String.hashCode, each followed by a slash. For example,
        // origin "p/" with size 100 gives "p/100/" + "p/".hashCode() + "/".
        return (origin == null) ? null : origin + size + "/" + origin.hashCode() + "/";
    }

    private void setBlurredPictureUrl(String blurredPictureUrl) {
        values.put("blurred_picture_url", blurredPictureUrl);
    }

    private String getBlurredPictureUrl() {
        return values.getAsString("blurred_picture_url");
    }

    public final void setDescription(String description) {
        values.put("description", description);
    }

    public final String getDescription() {
        return values.getAsString("description");
    }

    public final void setGender(String gender) {
        values.put("gender", gender);
    }

    public final String getGender() {
        return values.getAsString("gender");
    }

    public final void setBirthDate(Date birthday) {
        putContentValueAsDate(values, "birth_date", birthday);
    }

    public final Date getBirthDate() {
        return getAsDate(values, "birth_date");
    }

    private void setDominantColor(String dominant_color) {
        values.put("dominant_color", dominant_color);
    }

    private String getDominantColor() {
        return values.getAsString("dominant_color");
    }

    /**
     * No constructor here fills this flag; it is set only by callers, and update() copies it only
     * when the other copy has it.
     */
    public final void setIsCurrentUser(boolean isCurrentUser) {
        values.put("is_current_user", isCurrentUser);
    }

    private Boolean getIsCurrentUser() {
        return values.getAsBoolean("is_current_user");
    }

    public final void setFollowedByMe(int followedByMe) {
        values.put("followed_by_me", followedByMe);
    }

    /**
     * The constructors here store 2, 1 or 0; update() treats 0 as unknown.
     */
    public final int getFollowedByMe() {
        return values.getAsInteger("followed_by_me");
    }

    public final void setFollowedByMeAt(Date followedByMeAt) {
        putContentValueAsDate(values, "followed_by_me_at", followedByMeAt);
    }

    private void setFollowMe(int followMe) {
        values.put("follow_me", followMe);
    }

    public final int getFollowMe() {
        return values.getAsInteger("follow_me");
    }

    private void setFollowMeAt(Date followMeAt) {
        putContentValueAsDate(values, "follow_me_at", followMeAt);
    }

    private void setCreatedAt(Date createdAt) {
        putContentValueAsDate(values, "created_at", createdAt);
    }

    public final Date getCreatedAt() {
        return getAsDate(values, "created_at");
    }

    public final boolean getHideFollower() {
        return values.getAsBoolean("hide_follower");
    }

    public final boolean getHideFollowee() {
        return values.getAsBoolean("hide_followee");
    }

    private void setHideFollower(boolean val) {
        values.put("hide_follower", val);
    }

    private void setHideFollowee(boolean val) {
        values.put("hide_followee", val);
    }

    public final String getInvitationCode() {
        return values.getAsString("invitation_code");
    }

    private void setInvitationCode(String code) {
        values.put("invitation_code", code);
    }

    public final String getInvitationHostId() {
        return values.getAsString("invitation_host_id");
    }

    private void setInvitationHostId(String host_id) {
        values.put("invitation_host_id", host_id);
    }

    private boolean isInvitationCodeApplicable() {
        return values.getAsBoolean("invitation_code_applicable");
    }

    private void setInvitationCodeApplicable(boolean val) {
        values.put("invitation_code_applicable", val);
    }

    private void setCountryCode(String country) {
        values.put("country_code", country);
    }

    public final String getCountryCode() {
        return values.getAsString("country_code");
    }

    private void setParentalAdvisory(boolean val) {
        values.put("parental_advisory", val);
    }

    public final boolean getParentalAdvisory() {
        return values.getAsBoolean("parental_advisory");
    }


    /**
     * Builds a new User from the stored values. The picture URL, follow state and isCurrentUser
     * are not carried over, and the primitive getters it calls need their keys set.
     */
    public final User getUser() {
        User user = new User();
        user.setId(getUserId());
        user.setEncodedId(getUserEncodedId());
        user.setBirthday(getBirthDate());
        user.setBlurredPictureUrl(getBlurredPictureUrl());
        user.setDescription(getDescription());
        user.setDominantColor(getDominantColor());
        user.setEmail(getEmail());
        user.setFolloweesNumber(getFolloweesNumber());
        user.setFollowersNumber(getFollowersNumber());
        user.setGender(getGender());
        user.setName(getName());
        user.setCreatedAt(getCreatedAt());
        user.setHideFollowee(getHideFollowee());
        user.setHideFollower(getHideFollower());
        user.setInvitationCode(getInvitationCode());
        user.setInvitationHostId(getInvitationHostId());
        user.setInvitationCodeApplicable(isInvitationCodeApplicable());
        user.setCountryCode(getCountryCode());
        user.setParentalAdvisory(getParentalAdvisory());
        return user;
    }

    /**
     * Merges user into this one. The ids must match or IllegalArgumentException is thrown, and a
     * null id on user throws NullPointerException instead. The ids themselves are not copied.
     */
    public final void update(UserContent user) {
        if (!user.getUserId().equals(getUserId())) {
            throw new IllegalArgumentException("user is not with same ID");
        }

        setName(user.getName());
        setEmail(user.getEmail());
        setBirthDate(user.getBirthDate());
        setPictureUrl(user.getPictureUrl());
        setBlurredPictureUrl(user.getBlurredPictureUrl());
        setDominantColor(user.getDominantColor());
        setDescription(user.getDescription());
        setFolloweesNumber(user.getFolloweesNumber());
        setFollowersNumber(user.getFollowersNumber());
        setGender(user.getGender());
        // Any copy built by a constructor here never sets this flag, so merging such a copy leaves
        // this flag as it was.
        if (user.getIsCurrentUser() != null) {
            setIsCurrentUser(user.getIsCurrentUser());
        }
        // A follow code of 0 means unknown, as UserContent(User) gives; in that case both the code
        // and its date are left as they are. The dates are read straight from user.values because
        // there is no getter for them.
        if (user.getFollowedByMe() != 0) {
            setFollowedByMe(user.getFollowedByMe());
            setFollowedByMeAt(getAsDate(user.values, "followed_by_me_at"));
        }
        if (user.getFollowMe() != 0) {
            setFollowMe(user.getFollowMe());
            setFollowMeAt(getAsDate(user.values, "follow_me_at"));
        }
        setCreatedAt(user.getCreatedAt());
        setHideFollower(user.getHideFollower());
        setHideFollowee(user.getHideFollowee());
        setInvitationCode(user.getInvitationCode());
        setInvitationHostId(user.getInvitationHostId());
        setInvitationCodeApplicable(user.isInvitationCodeApplicable());
        setCountryCode(user.getCountryCode());
        setParentalAdvisory(user.getParentalAdvisory());
    }

    // writeUTF cannot take null, so null is swapped with a marker string and back
    private static String filterUTF(String var) {
        // Maps null to the marker and the marker to null, so the same function serves both
        // writeObject and readObject.
        if (var == null) {
            var = "*NULL*";
        } else if (var.equals("*NULL*")) {
            var = null;
        }
        return var;
    }

    /**
     * Only the user id, encoded id, name, email, picture URL, gender and description are written,
     * and every other field is empty after deserialization. The id, encoded id and email go to
     * writeUTF unfiltered, so they must be non-null, since writeUTF throws NullPointerException on
     * null.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeUTF(this.getUserId());
        out.writeUTF(this.getUserEncodedId());
        out.writeUTF(filterUTF(this.getName()));  // 필수값 아님
        out.writeUTF(this.getEmail());
        out.writeUTF(filterUTF(this.getPictureUrl()));   // 필수값 아님
        out.writeUTF(filterUTF(this.getGender()));   // 필수값 아님
        out.writeUTF(filterUTF(this.getDescription()));   // 필수값 아님
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Reads the seven strings in the order writeObject wrote them; changing the order in only
        // one of the two methods would put values under the wrong keys. The id, encoded id and
        // email skip the filter, matching how they were written.
        this.setUserId(in.readUTF());
        this.setUserEncodedId(in.readUTF());
        this.setName(filterUTF(in.readUTF()));
        this.setEmail(in.readUTF());
        this.setPictureUrl(filterUTF(in.readUTF()));
        this.setGender(filterUTF(in.readUTF()));
        this.setDescription(filterUTF(in.readUTF()));
    }
}
