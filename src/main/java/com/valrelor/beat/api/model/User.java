package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Profile and social counters of one user. Follow and mix sharing calls go through the UserService
 * taken from the app context and act on this user's id.
 */
public class User extends BeatModel {

    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public final User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public final User[] newArray(int size) {
            return new User[size];
        }
    };

    @JsonProperty("id")
    private String id;

    @JsonProperty("encoded_id")
    private String encodedId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("email")
    private String email;

    @JsonProperty("followers_number")
    private int followersNumber;

    @JsonProperty("followers")
    private List<User> followers;

    @JsonProperty("followees_number")
    private int followeesNumber;

    @JsonProperty("followees")
    private List<User> followees;

    @JsonProperty("url")
    private String url;

    @JsonProperty("picture")
    private List<Map<String, Object>> picture;

    @JsonProperty("picture_url")
    private String pictureUrl;

    @JsonProperty("blurred_picture_url")
    private String blurredPictureUrl;

    @JsonProperty("description")
    private String description;

    @JsonProperty("dominant_color")
    private String dominantColor;

    @JsonProperty("birth_date")
    private Date birthday;

    @JsonProperty("gender")
    private String gender;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("hide_follower")
    private boolean hideFollower;

    @JsonProperty("hide_followee")
    private boolean hideFollowee;

    @JsonProperty("invitation_code")
    private String invitationCode;

    @JsonProperty("invitation_host_id")
    private String invitationHostId;

    @JsonProperty("invitation_code_applicable")
    private boolean invitationCodeApplicable;

    @JsonProperty("country_code")
    private String countryCode;

    @JsonProperty("parental_advisory")
    private boolean parentalAdvisory;

    public User(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public User() {
    }

    /**
     * Only a user with an email counts as complete; a user built from an id and name alone does
     * not.
     */
    @Override
    public boolean isComplete() {
        return (getEmail() != null);
    }

    @Override
    public int getParcelVersion() {
        return 8;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEncodedId() {
        return encodedId;
    }

    public void setEncodedId(String encodedId) {
        this.encodedId = encodedId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getFolloweesNumber() {
        return followeesNumber;
    }

    public void setFolloweesNumber(int followeesNumber) {
        this.followeesNumber = followeesNumber;
    }

    public int getFollowersNumber() {
        return followersNumber;
    }

    public void setFollowersNumber(int followersNumber) {
        this.followersNumber = followersNumber;
    }

    /**
     * get description text(that is self-introduction)
     * @return user description text
     */
    public String getDescription() {
        return description;
    }

    /**
     * set description text(that is self-introduction)
     * @param description user description text
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getBlurredPictureUrl() {
        return blurredPictureUrl;
    }

    public void setBlurredPictureUrl(String blurredPictureUrl) {
        this.blurredPictureUrl = blurredPictureUrl;
    }

    /**
     * get dominant color of user's profile picture
     * @return dominant color
     */
    public String getDominantColor() {
        return dominantColor;
    }

    /**
     * set dominant color of user's profile picture
     * @param dominantColor dominant color
     */
    public void setDominantColor(String dominantColor) {
        this.dominantColor = dominantColor;
    }

     /**
     * get user's birth date
     * @return user's birthday
     */
    public Date getBirthday() {
        return birthday;
    }

    /**
     * set user's birth date
     * @param birthday user's birthday
     */
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * get user's gender
     * @return user's gender (male or female)
     */
    public String getGender() {
        return gender;
    }

    /**
     * set user's gender
     * @param gender user's gender
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * get user's hiding status of hiding feature that don't show followers
     * @return true: hide, false: not hide
     */
    public boolean isHideFollower() {
        return hideFollower;
    }

    /**
     * set hiding status of hiding feature that don't show followers
     * @param hideFollower hide => true, not hide => false
     */
    public void setHideFollower(boolean hideFollower) {
        this.hideFollower = hideFollower;
    }

    /**
     * get user's hiding status of hiding feature that don't show followees
     * @return true: hide, false: not hide
     */
    public boolean isHideFollowee() {
        return hideFollowee;
    }

    /**
     * set hiding status of hiding feature that don't show followees
     * @param hideFollowee hide => true, not hide => false
     */
    public void setHideFollowee(boolean hideFollowee) {
        this.hideFollowee = hideFollowee;
    }

    /**
     * get invitation code of beat
     * @return invitation code
     */
    public String getInvitationCode() {
        return invitationCode;
    }

    /**
     * set invitation code of beat
     * @param invitationCode invitation code
     */
    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    /**
     * get user's id of host user
     * @return host user's id
     */
    public String getInvitationHostId() {
        return invitationHostId;
    }

    /**
     * set user's id of host user
     * @param invitationHostId host user's id
     */
    public void setInvitationHostId(String invitationHostId) {
        this.invitationHostId = invitationHostId;
    }

    /**
     * get invitation code applicable
     * @return invitation code applicable
     */
    public boolean isInvitationCodeApplicable() {
        return invitationCodeApplicable;
    }

    /**
     * set invitation code applicable
     * @param invitationCodeApplicable invitation code applicable
     */
    public void setInvitationCodeApplicable(boolean invitationCodeApplicable) {
        this.invitationCodeApplicable = invitationCodeApplicable;
    }

    /**
     * get user's country code
     * @return user's country code
     */
    public String getCountryCode() { return countryCode; }

    /**
     * set user's country code
     * @param countryCode user's country code
     */
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    /**
     * set to parental advisory
     * @param val enable=true disable=false
     */
    public void setParentalAdvisory(boolean val) { parentalAdvisory = val; }

    /**
     * get parental advisory preference
     * @return enable=true disable=false
     */
    public boolean getParentalAdvisory() { return parentalAdvisory; }

    /**
     * check if this user follows {@code followee}
     * @param followee user to check
     * @return an object for asynchronous result.
     */
    public Future<Boolean> follows(User followee) {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        return service.follows(getId(), followee.getId());
    }

    /**
     * make this user follow {@code followee}
     * @param followee user to follow
     * @return an object for asynchronous result.
     */
    public Future<Void> follow(User followee) {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        return service.follow(getId(), followee.getId());
    }

    /**
     * make this user unfollow {@code followee}
     * @param followee user to unfollow
     * @return an object for asynchronous result.
     */
    public Future<Void> unfollow(User followee) {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        return service.unfollow(getId(), followee.getId());
    }

    /**
     * get user's relational record that follow each other
     */
    @JsonIgnore
    public Future<List<User>> getFriends() {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        return service.getFriends(getId());
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    @JsonIgnore
    public String getPictureUrl() {
        return this.pictureUrl;
    }

    /**
     * Returns the same stored value as getPictureUrl().
     */
    @JsonIgnore
    public String getRawPictureUrl() {
        return this.pictureUrl;
    }

    /**
     * Appends the width and a slash to the stored URL, so "p/" with width 64 gives "p/64/". A null
     * URL stays null, and a width of 0 or less throws IllegalArgumentException.
     */
    @JsonIgnore
    public String getPictureUrl(int width) {
        if (width <= 0) {
            throw new IllegalArgumentException("width must be greater than 0");
        }
        return pictureUrl == null ? null : pictureUrl + width + "/";
    }

    /**
     * The sender is this user and the receiver is given only by id. The built MixSharing goes to
     * the service, which may throw JsonProcessingException.
     */
    public Future<MixSharing> sendMix(String mixId, String receiverId) throws JsonProcessingException {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        MixSharing mixSharing = new MixSharing();
        mixSharing.setMixId(mixId);
        mixSharing.setSender(this);
        mixSharing.setReceiverId(receiverId);
        return service.sendMixSharing(mixSharing);
    }

    @JsonIgnore
    public Future<List<MixSharing>> getSentMixSharings() {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        return service.getMixSharings(getId(), true, false, true);
    }

    /**
     * get mix sharings received by the user
     * @return mix sharings of this user
     */
    @JsonIgnore
    public Future<List<MixSharing>> getReceivedMixSharings() {
        return getReceivedMixSharings(false);
    }

    public Future<List<MixSharing>> takeMixSharingById(String sharingId) {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        return service.takeMixSharing(getId(), sharingId);

    }

    /**
     * onlyYetTaken is passed on unchanged; the false argument marks these as received rather than
     * sent sharings.
     */
    public Future<List<MixSharing>> getReceivedMixSharings(boolean onlyYetTaken) {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        return service.getMixSharings(getId(), false, onlyYetTaken);
    }

    /**
     * Resolves to the first received sharing for the mix, or null when the list is empty.
     */
    public Future<MixSharing> getReceivedMixSharing(String mixId) {
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);

        return new FutureChain<List<MixSharing>, MixSharing>(
                service.getReceivedMixSharingsByMixId(getId(), mixId, true),
                new ChainFunction<List<MixSharing>, MixSharing>() {
                    public MixSharing call(List<MixSharing> input) throws ExecutionException {
                        return input.isEmpty() ? null : input.get(0);
                    }
                });
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", followersNumber=" + followersNumber +
                ", followers=" + followers +
                ", followeesNumber=" + followeesNumber +
                ", followees=" + followees +
                ", url='" + url + '\'' +
                ", picture=" + picture +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", blurredPictureUrl='" + blurredPictureUrl + '\'' +
                ", description='" + description + '\'' +
                ", dominantColor='" + dominantColor + '\'' +
                ", birthday=" + birthday +
                ", gender='" + gender + '\'' +
                ", createdAt=" + createdAt +
                ", hideFollower=" + hideFollower +
                ", hideFollowee=" + hideFollowee +
                ", invitationCode='" + invitationCode + '\'' +
                ", invitationHostId='" + invitationHostId + '\'' +
                ", invitationCodeApplicable=" + invitationCodeApplicable +
                ", countryCode='" + countryCode + '\'' +
                ", parentalAdvisory=" + parentalAdvisory +
                '}';
    }

    /**
     * User を Parcelable -> stream へ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(encodedId);
        dest.writeString(name);
        dest.writeString(email);
        // Each followers or followees list is written right after its count, and the reader takes
        // them in that same order.
        dest.writeInt(followersNumber);
        dest.writeTypedList(followers);
        dest.writeInt(followeesNumber);
        dest.writeTypedList(followees);
        dest.writeString(url);
        // A size of -1 marks a null picture list, so the reader can tell null apart from an empty
        // list (size 0). Each entry is then written with writeMap.
        if (picture != null) {
            dest.writeInt(picture.size());
            for (Map<String, Object> map : picture) {
                dest.writeMap(map);
            }
        } else {
            dest.writeInt(-1);
        }
        dest.writeString(pictureUrl);
        dest.writeString(blurredPictureUrl);
        dest.writeString(description);
        dest.writeString(dominantColor);
        // Dates go through writeDate and come back through readDate, so null dates keep the same
        // layout.
        writeDate(dest, birthday);
        dest.writeString(gender);
        writeDate(dest, createdAt);
        // hideFollowee is written before hideFollower, which is not the order of the fields. The
        // constructor reads them in this same order.
        dest.writeInt(hideFollowee ? 1 : 0);
        dest.writeInt(hideFollower ? 1 : 0);
        dest.writeString(invitationCode);
        dest.writeString(invitationHostId);
        dest.writeInt(invitationCodeApplicable ? 1 : 0);
        dest.writeString(countryCode);
        dest.writeInt(parentalAdvisory ? 1 : 0);
    }

    /**
     * User を stream -> Parcelable へ
     */
    protected User(Parcel in) {
        super(in);

        // Each read must mirror writeToParcel step by step, or every later field shifts. If
        // validParcelable is false, all fields keep their defaults.
        if (validParcelable) {
            id = in.readString();
            encodedId = in.readString();
            name = in.readString();
            email = in.readString();
            followersNumber = in.readInt();
            followers = in.createTypedArrayList(User.CREATOR);
            followeesNumber = in.readInt();
            followees = in.createTypedArrayList(User.CREATOR);
            url = in.readString();
            // -1 means the list was null and stays null; any other count builds a list, which is
            // empty when the count is 0.
            int count = in.readInt();
            if (count != -1) {
                picture = new ArrayList<Map<String, Object>>();
                for (int i=0; i < count; i++) {
                    picture.add(in.readHashMap(getClassLoader()));
                }
            }
            pictureUrl = in.readString();
            blurredPictureUrl = in.readString();
            description = in.readString();
            dominantColor = in.readString();
            birthday = readDate(in);
            gender = in.readString();
            createdAt = readDate(in);
            hideFollowee = (in.readInt() == 1) ? true : false;
            hideFollower = (in.readInt() == 1) ? true : false;
            invitationCode = in.readString();
            invitationHostId = in.readString();
            invitationCodeApplicable = (in.readInt() == 1) ? true : false;
            countryCode = in.readString();
            parentalAdvisory = (in.readInt() == 1) ? true : false;
        }
    }
}
