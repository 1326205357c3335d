/*
 * Stores one review of a track as keyed values: id, track and user ids, body text, the list of
 * liking user ids, creation date, sticker id and comment count. Instances come from an API Review,
 * a database cursor row or a Parcel. update() copies another review's fields in place. Identity is
 * the review id alone, since both equals() and hashCode() use it. convertFormattedBody() turns the
 * raw body into display markup with escaped characters, line breaks and bold mentions.
 */
package com.valrelor.beat.provider.contents;

import com.valrelor.beat.utils.CollectionUtil;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.Review;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewContent extends BaseContent {
    public ReviewContent(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<ReviewContent> CREATOR = new Parcelable.Creator<ReviewContent>() {
        @Override
        public final ReviewContent createFromParcel(Parcel parcel) {
            return new ReviewContent(parcel);
        }

        @Override
        public final ReviewContent[] newArray(int size) {
            return new ReviewContent[size];
        }
    };

    protected ReviewContent() {
    }

    public ReviewContent(Review review) {
        setId(review.getId());
        setTrackId(review.getTrackId());
        setUserId(review.getUserId());
        setBody(review.getBody());
        // Likes arrive as a string array and are turned into a list before storage, matching the
        // list form the cursor constructor and getLikes() use.
        setLikes(CollectionUtil.stringArrayToArrayList(review.getLikes()));
        setCreatedAt(review.getCreatedAt());
        setStickerId(review.getStickerId());
        setCommentsCount(review.getCommentsCount());
    }

    /**
     * The cursor must be positioned on a row. Likes and created_at are decoded by the inherited
     * helpers getAsStringList and getAsDate, and the other columns are read directly.
     */
    public ReviewContent(Cursor cursor) {
        setId(cursor.getString(cursor.getColumnIndex("id")));
        setTrackId(cursor.getString(cursor.getColumnIndex("track_id")));
        setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        setBody(cursor.getString(cursor.getColumnIndex("body")));
        setLikes(getAsStringList(cursor, cursor.getColumnIndex("likes")));
        setCreatedAt(getAsDate(cursor, cursor.getColumnIndex("created_at")));
        setStickerId(cursor.getInt(cursor.getColumnIndex("sticker_id")));
        setCommentsCount(cursor.getInt(cursor.getColumnIndex("comments_count")));
    }


    private void setId(String id) {
        values.put("id", id);
    }

    public final String getId() {
        return values.getAsString("id");
    }

    private void setTrackId(String trackId) {
        values.put("track_id", trackId);
    }

    public final String getTrackId() {
        return values.getAsString("track_id");
    }

    private void setUserId(String userId) {
        values.put("user_id", userId);
    }

    public final String getUserId() {
        return values.getAsString("user_id");
    }

    private void setBody(String body) {
        values.put("body", body);
    }

    public final String getBody() {
        return values.getAsString("body");
    }

    /**
     * The body is formatted again on every call; the formatted text is not kept in values.
     */
    public final String getFormattedBody() {
        String body = getBody();
        return convertFormattedBody(body);
    }

    /**
     * Escapes the body for markup, turns line breaks into <br/> and turns mentions into bold
     * names. For example, "a<b\n[%Ann:12%]" becomes "a&lt;b<br/><b>Ann</b>". A null body throws
     * NullPointerException.
     */
    public static String convertFormattedBody(String body) {
        // These are the four characters besides & and their entities. The order in which the
        // HashMap yields them does not matter, because none of the entities contains any of these
        // four characters.
        Map<String, String> xmlSpecialKeywords = new HashMap<String, String>();
        xmlSpecialKeywords.put("\'", "&#39;");
        xmlSpecialKeywords.put("\"", "&quot;");
        xmlSpecialKeywords.put(">", "&gt;");
        xmlSpecialKeywords.put("<", "&lt;");

        // "&" must be replaced first, or the "&" inside the entities added below would be escaped
        // again, giving "&amp;lt;".
        body = body.replaceAll("&", "&amp;");
        for (String key : xmlSpecialKeywords.keySet()) {
            String keyword = key;
            String newKeyword = xmlSpecialKeywords.get(key);
            // replaceAll takes the key as a regular expression, but each of the four keys is a
            // plain literal in regex syntax, so it matches only itself.
            body = body.replaceAll(keyword, newKeyword);
        }
        // Each \r and each \n is replaced separately, so a \r\n line end gives two <br/> tags.
        body = body.replaceAll("[\r\n]", "<br/>");

        // mentions are written as [%name:id%] and shown as the bold name
        Pattern p = Pattern.compile("\\[%(.+?):(\\d+)%\\]");
        StringBuffer sb = new StringBuffer();
        Matcher matcher = p.matcher(body);
        // The lazy (.+?) stops at the first colon that is followed by digits and %], so in
        // [%Ann:12%] group 1 is Ann and group 2 is 12. A mention whose id is not all digits stays
        // as plain text. Names are already escaped at this point.
        while (matcher.find()) {
            String name = matcher.group(1);
            String id = matcher.group(2);
            matcher.appendReplacement(sb, "<b>" + name + "</b>");
        }
        // appendTail copies the text after the last mention; with no mention at all it copies the
        // whole body.
        matcher.appendTail(sb);
        body = sb.toString();
        return body;
    }

    private void setStickerId(int stickerId) {
        values.put("sticker_id", stickerId);
    }

    public final int getStickerId() {
        Integer stickerId = values.getAsInteger("sticker_id");
        // A review without a sticker reads as 0.
        return (stickerId == null) ? 0 : stickerId;
    }

    public final void setLikes(List<String> likes) {
        putAsStringList(values, "likes", likes);
    }

    public final List<String> getLikes() {
        return getAsStringList(values, "likes");
    }


    public final Date getCreatedAt() {
        return getAsDate(values, "created_at");
    }

    private void setCreatedAt(Date createdAt) {
        putContentValueAsDate(values, "created_at", createdAt);
    }

    /**
     * Returns an Integer, so the count may be null, unlike the sticker id.
     */
    public final Integer getCommentsCount() {
        return values.getAsInteger("comments_count");
    }

    private void setCommentsCount(Integer commentsCount) {
        values.put("comments_count", commentsCount);
    }


    /**
     * Copies every field from review. The id is taken only when this review has none or already
     * has the same one, so a different existing id is kept while the other fields are still
     * overwritten.
     */
    public final void update(ReviewContent review) {
        if (getId() == null || getId().equals(review.getId())) {
            setId(review.getId());
        }
        setTrackId(review.getTrackId());
        setUserId(review.getUserId());
        setBody(review.getBody());
        setLikes(review.getLikes());
        setCreatedAt(review.getCreatedAt());
        setStickerId(review.getStickerId());
        setCommentsCount(review.getCommentsCount());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReviewContent)) return false;
        ReviewContent that = (ReviewContent) o;

        String id = this.getId();
        String thatId = that.getId();
        // Equal when both ids are null or both are equal strings. hashCode() hashes the same id
        // and gives 0 for a null id, so the two stay consistent.
        return !(id != null ? !id.equals(thatId) : thatId != null);
    }

    @Override
    public int hashCode() {
        String id = this.getId();
        return (id != null) ? id.hashCode() : 0;
    }
}
