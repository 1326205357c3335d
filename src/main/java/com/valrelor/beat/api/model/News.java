/*
 * Holds one entry of a news feed, whose kind is given by the sort string. Fields for many kinds of
 * entry (reviews, mixes and mix sharings, followers, hearts, comments, vouchers, messages) sit in
 * one flat object, filled from JSON by Jackson or rebuilt from a Parcel. writeToParcel and the
 * Parcel constructor must stay in step field by field. heartSender, heartCount, source and
 * accepted are not among the parcelled fields, so they come back at their defaults after a parcel
 * round trip. isComplete asks only for an id.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class News extends BeatModel {
    /**
     * String values that can be compared with getSort() to tell an entry's kind; nothing inside
     * this class reads them.
     */
    public static final String SORT_DEFAULT_NEWS = "default_news";
    public static final String SORT_INVITATION_REWARD_NEWS = "invitation_reward_news";
    public static final String SORT_MIX_SHARING = "mix_sharing_news";
    public static final String SORT_MIX_SHARING_REPLY = "mix_sharing_reply_news";
    public static final String SORT_MIX_FAVORITE = "mix_favorite_news";
    public static final String SORT_NEW_FOLLOWER_NEWS = "new_follower_news";
    public static final String SORT_REVIEW_COMMENT = "review_comment_news";
    public static final String SORT_TRACK_RECEIVED = "track_received_news";
    public static final String SORT_TRACK_COMMENT_FAVORITE = "track_comment_favorite_news";
    public static final String SORT_CHARGE_HEART_NEWS = "charge_heart_news";
    public static final String SORT_GIVEN_HEART_NEWS = "given_heart_news";
    public static final String SORT_CHARGE_VOUCHER_NEWS = "charge_voucher_news";

    @JsonProperty("created_at") private Date createdAt;
    @JsonProperty("mix_id") private String mixId;
    @JsonProperty("user_id") private String userId;
    @JsonProperty("user") private User user;
    /**
     * The JSON keys differ from the Java names here: commenter_name fills reviewerName, and
     * track_comment and track_comment_id fill review and reviewId.
     */
    @JsonProperty("commenter_name") private String reviewerName;
    @BeatResultTypes @JsonProperty("track_comment") private Review review;
    @JsonProperty("track_comment_id") private String reviewId;
    @BeatResultTypes @JsonProperty("track") private Track track;
    @BeatResultTypes @JsonProperty("mix") private Mix mix;
    @JsonProperty("mix_sharing_id") private String mixSharingId;
    @BeatResultTypes @JsonProperty("sender") private User sender;
    @JsonProperty("creator_name") private String creatorName;
    @JsonProperty("reply_note") private String replyNote;
    @JsonProperty("reply_note_sticker_id") private int replyNoteStickerId;
    @JsonProperty("sort") private String sort;
    @JsonProperty("updated_at") private Date updatedAt;
    @JsonProperty("follower_count") private int followerCount;
    /**
     * The JSON key representative fills followerRepresentative, and friend fills heartSender.
     */
    @BeatResultTypes @JsonProperty("representative") private User followerRepresentative;
    @JsonProperty("with_heart") private boolean withHeart;
    /**
     * Boxed, so it can hold null as a third value besides true and false.
     */
    @JsonProperty("accepted") private Boolean accepted;
    @BeatResultTypes @JsonProperty("friend") private User heartSender;
    @JsonProperty("heart_count") private int heartCount;
    @JsonProperty("source") private String source;
    @BeatResultTypes @JsonProperty("comment") private Comment comment;
    @JsonProperty("body") private String body;
    @JsonProperty("sticker_id") private int stickerId;
    @BeatResultTypes @JsonProperty("voucher") private Voucher voucher;
    @JsonProperty("voucher_id") private int voucherId;
    /**
     * An int, unlike the User held in sender, and written and read as an int in the parcel.
     */
    @JsonProperty("sender_id") private int senderId;
    @JsonProperty("message") private String message;
    @JsonProperty("url") private String url;
    @JsonProperty("title") private String title;

    @JsonProperty("mcc") private String mcc;
    @JsonProperty("mnc") private String mnc;
    /**
     * Has no JsonProperty, but Jackson can still bind it under the name id through the public
     * getId and setId.
     */
    private String id;

    /**
     * Builds an entry around a review only; every other field keeps its default. isComplete then
     * depends on the id given here being non-null.
     */
    public News(String id, String reviewId, Review review, Date createdAt) {
        this.id = id;
        this.reviewId = reviewId;
        this.review = review;
        this.createdAt = createdAt;
    }

    public News() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReviewId() {
        return reviewId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getMixSharingId() {
        return mixSharingId;
    }

    public void setMixSharingId(String mixSharingId) {
        this.mixSharingId = mixSharingId;
    }

    public int getReplyNoteStickerId() {
        return replyNoteStickerId;
    }

    public void setReplyNoteStickerId(int stickerId) {
        this.replyNoteStickerId = stickerId;
    }

    public String getReplyNote() {
        return replyNote;
    }

    public void setReplyNote(String note) {
        this.replyNote = note;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Falls back to createdAt when updatedAt is null, so an entry without an update time reports
     * its creation time; both null gives null.
     */
    public Date getUpdatedAt() {
        return updatedAt != null ? updatedAt : createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public User getFollowerRepresentative() {
        return followerRepresentative;
    }

    public void setFollowerRepresentative(User followerRepresentative) {
        this.followerRepresentative = followerRepresentative;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public void setReviewerName(String reviewerName) {
        this.reviewerName = reviewerName;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isWithHeart() {
        return withHeart;
    }

    public void setWithHeart(boolean withHeart) {
        this.withHeart = withHeart;
    }

    public int getHeartCount() {
        return heartCount;
    }

    public void setHeartCount(int heartCount) {
        this.heartCount = heartCount;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public User getHeartSender() {
        return heartSender;
    }

    public void setHeartSender(User heartSender) {
        this.heartSender = heartSender;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public Voucher getVoucher() {
        return voucher;
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucher_id) {
        this.voucherId = voucher_id;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        @Override public News createFromParcel(Parcel source) {
            return new News(source);
        }

        @Override public News[] newArray(int size) {
            return new News[size];
        }
    };

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, matching super(in). Each write below pairs with the read at
        // the same position in the Parcel constructor, so a new field has to go in at the same
        // place in both.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(reviewId);
        dest.writeParcelable(review, flags);
        writeDate(dest, createdAt);
        dest.writeParcelable(track, flags);
        dest.writeParcelable(mix, flags);
        dest.writeString(mixId);
        dest.writeString(mixSharingId);
        dest.writeString(userId);
        dest.writeParcelable(user, flags);
        dest.writeString(reviewerName);
        dest.writeParcelable(sender, flags);
        dest.writeString(creatorName);
        dest.writeString(replyNote);
        dest.writeInt(replyNoteStickerId);
        dest.writeString(sort);
        // The raw field is written, not getUpdatedAt(), so a null updatedAt is still null after
        // the round trip rather than taking createdAt.
        writeDate(dest, updatedAt);
        dest.writeInt(followerCount);
        dest.writeParcelable(followerRepresentative, flags);
        // A boolean goes out as int 1 or 0; the reader takes only 1 as true.
        dest.writeInt(withHeart ? 1 : 0);
        dest.writeParcelable(comment, flags);
        dest.writeString(body);
        dest.writeInt(stickerId);
        dest.writeParcelable(voucher, flags);
        dest.writeInt(voucherId);
        dest.writeInt(senderId);
        dest.writeString(message);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(mcc);
        dest.writeString(mnc);
    }

    protected News(Parcel in) {
        super(in);
        // On an invalid parcel every field keeps its default, so id stays null and isComplete
        // returns false.
        if (!validParcelable) return;

        ClassLoader cl = getClassLoader();
        this.id = in.readString();
        this.reviewId = in.readString();
        this.review = (Review) in.readParcelable(cl);
        this.createdAt = readDate(in);
        this.track = (Track) in.readParcelable(cl);
        this.mix = (Mix) in.readParcelable(cl);
        this.mixId = in.readString();
        this.mixSharingId = in.readString();
        this.userId = in.readString();
        this.user = (User) in.readParcelable(cl);
        this.reviewerName = in.readString();
        this.sender = in.readParcelable(cl);
        this.creatorName = in.readString();
        this.replyNote = in.readString();
        this.replyNoteStickerId = in.readInt();
        this.sort = in.readString();
        this.updatedAt = readDate(in);
        this.followerCount = in.readInt();
        this.followerRepresentative = (User) in.readParcelable(cl);
        // Matches the 1 or 0 written for withHeart; any other value reads as false.
        this.withHeart = in.readInt() == 1;
        this.comment = in.readParcelable(cl);
        this.body = in.readString();
        this.stickerId = in.readInt();
        this.voucher = in.readParcelable(getClassLoader());
        this.voucherId = in.readInt();
        this.senderId = in.readInt();
        this.message = in.readString();
        this.url = in.readString();
        this.title = in.readString();
        this.mcc = in.readString();
        this.mnc = in.readString();

    }

    @Override
    public boolean isComplete() {
        // Only the id is checked; review, track, mix and all the other fields may still be null.
        return getId() != null;
    }

    @Override
    public int getParcelVersion() {
        return 13;
    }

    public Review getReview() {
        return review;
    }

    public Track getTrack() {
        return track;
    }

    public Mix getMix() {
        return mix;
    }

    public User getSender() { return sender; }

    public String getCreatorName() {
        return creatorName;
    }

    public String getMixId() {
        return mixId;
    }

    public String getSort() { return sort; }

    public int getStickerId() { return stickerId; }

    public String getBody() { return body; }

    @Override
    public String toString() {
        return "News{" +
                "id='" + id + '\'' +
                ", reviewId='" + reviewId + '\'' +
                ", mixId='" + mixId + '\'' +
                ", userId='" + userId + '\'' +
                ", user=" + user +
                ", reviewerName='" + reviewerName + '\'' +
                ", review=" + review +
                ", track=" + track +
                ", mix=" + mix +
                ", mixSharingId='" + mixSharingId + '\'' +
                ", sender=" + sender +
                ", creatorName='" + creatorName + '\'' +
                ", createdAt=" + createdAt +
                ", replyNote='" + replyNote + '\'' +
                ", replyNoteStickerId=" + replyNoteStickerId +
                ", sort='" + sort + '\'' +
                ", updatedAt=" + updatedAt + '\'' +
                ", followerCount=" + followerCount + '\'' +
                ", followerRepresentative=" + followerRepresentative + '\'' +
                ", withHeart=" + withHeart + '\'' +
                ", heartSender=" + heartSender + '\'' +
                ", heartCount=" + heartCount + '\'' +
                ", comment=" + comment + '\'' +
                ", body=" + body + '\'' +
                ", stickerId=" + stickerId + '\'' +
                ", sender_id=" + senderId + '\'' +
                ", message=" + message + '\'' +
                ", url=" + url + '\'' +
                ", title=" + title + '\'' +
                ", mcc=" + mcc + '\'' +
                ", mnc=" + mnc +
                '}';
    }
}
