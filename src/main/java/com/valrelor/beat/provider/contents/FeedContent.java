package com.valrelor.beat.provider.contents;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.Feed;
import com.valrelor.beat.api.model.Track;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One friends-feed entry of the "feeds" table. The ads of an ad entry are kept in their own table
 * and carried here in the ads field.
 */
public class FeedContent extends BaseContent {
    public static final Parcelable.Creator<FeedContent> CREATOR = new Parcelable.Creator<FeedContent>() {
        @Override
        public FeedContent createFromParcel(Parcel parcel) {
            return new FeedContent(parcel);
        }

        @Override
        public FeedContent[] newArray(int size) {
            return new FeedContent[size];
        }
    };

    public List<CpcAdContent> ads;

    public FeedContent(Parcel parcel) {
        super(parcel);
        ads = parcel.createTypedArrayList(CpcAdContent.CREATOR);
    }

    public FeedContent(Feed feed) {
        setFeedId(feed.getId());
        setType(feed.getType());
        setReviewId(feed.getReview() == null ? null : feed.getReview().getId());
        setFriendsIds(feed.getFriendsIds());
        setFriendsCount(feed.getFriendsCount());
        List<String> trackIds = null;
        if (feed.getTracks() != null) {
            trackIds = new ArrayList<String>(feed.getTracks().size());
            for (Track track : feed.getTracks()) {
                trackIds.add(track.getId());
            }
        }
        setTrackIds(trackIds);
        setCreatedAt(feed.getCreatedAt());
    }

    public FeedContent(Cursor c) {
        values.put("_id", c.getLong(c.getColumnIndex("_id")));
        setFeedId(c.getString(c.getColumnIndex("feed_id")));
        setType(c.getString(c.getColumnIndex("type")));
        setReviewId(c.getString(c.getColumnIndex("review_id")));
        setFriendsIds(getAsStringList(c, c.getColumnIndex("friends_ids")));
        setFriendsCount(c.getInt(c.getColumnIndex("friends_count_id")));
        setTrackIds(getAsStringList(c, c.getColumnIndex("track_ids")));
        setCreatedAt(getAsDate(c, c.getColumnIndex("created_at")));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(ads);
    }

    public final String getFeedId() {
        return values.getAsString("feed_id");
    }

    private void setFeedId(String feedId) {
        values.put("feed_id", feedId);
    }

    public final String getType() {
        return values.getAsString("type");
    }

    private void setType(String type) {
        values.put("type", type);
    }

    public final String getReviewId() {
        return values.getAsString("review_id");
    }

    private void setReviewId(String reviewId) {
        values.put("review_id", reviewId);
    }

    public final List<String> getFriendsIds() {
        return getAsStringList(values, "friends_ids");
    }

    private void setFriendsIds(List<String> friendsIds) {
        putAsStringList(values, "friends_ids", friendsIds);
    }

    public final int getFriendsCount() {
        Integer count = values.getAsInteger("friends_count_id");
        return count == null ? 0 : count;
    }

    private void setFriendsCount(int friendsCount) {
        values.put("friends_count_id", friendsCount);
    }

    public final List<String> getTrackIds() {
        return getAsStringList(values, "track_ids");
    }

    private void setTrackIds(List<String> trackIds) {
        putAsStringList(values, "track_ids", trackIds);
    }

    public final Date getCreatedAt() {
        return getAsDate(values, "created_at");
    }

    private void setCreatedAt(Date createdAt) {
        putContentValueAsDate(values, "created_at", createdAt);
    }

    /**
     * Takes feed's values over this one's, keeping this row's _id.
     */
    public final void update(FeedContent feed) {
        Long rowId = values.getAsLong("_id");
        values.putAll(feed.values);
        if (rowId != null) {
            values.put("_id", rowId);
        }
    }
}
