/*
 * A track record whose every field is one column-keyed entry in the inherited values
 * ContentValues, so each getter reads a key and each setter writes one. Instances come from an API
 * Track, a string-keyed map, a database Cursor row, or a MediaStore audio row
 * (fromMediaStoreTrack). The two update overloads merge newer data into an existing record, and
 * toTrack turns it back into an API Track. Flags are stored as 1/0 integers (title_track as a
 * Boolean), list columns go through the inherited string-list helpers, and equality and hashing
 * use track_id alone. generateFingerprint runs Codegen over a time window of the local audio file.
 */
package com.valrelor.beat.provider.contents;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.audio.Codegen;
import com.valrelor.beat.utils.CollectionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Every constructor and both update methods write only through the setters below, so a column's
 * key name and stored type are defined once per field; changing a key means changing its getter
 * and setter together.
 */
public class TrackContent extends BaseContent {
    /**
     * Parcelable factory: createFromParcel delegates to the Parcel constructor, which leaves all
     * restoring to BaseContent.
     */
    public static final Parcelable.Creator<TrackContent> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(final Parcel parcel) {
            return new TrackContent(parcel);
        }

        @Override
        public final Object[] newArray(final int size) {
            return new TrackContent[size];
        }
    };
    public TrackContent() {
        super();
    }

    /**
     * Adds nothing of its own; the superclass rebuilds values from the parcel.
     */
    protected TrackContent(final Parcel parcel) {
        super(parcel);
    }

    public TrackContent(final Track track) {
        // Delegates with bought and starred set to 0 and both dates null, so isBought and
        // isStarred report false.
        this(track, 0, null, 0, null);
    }

    /**
     * Copies server-side fields from the API track and explicitly clears the device-side columns
     * (media_id, album_media_id, artist_media_id, audio_filepath, added_at), so a record built
     * here has no local file attached and isMatched is false until a later update supplies a media
     * id.
     */
    public TrackContent(final Track track, final int bought, final Date boughtAt, final int starred, final Date starredAt) {
        super();
        setId(track.getId());
        setMediaId(null);
        setNumber(track.getNumber());
        setName(track.getName());
        setDuration(track.getDuration());
        setAlbumId(track.getAlbumId());
        setDiscNumber(track.getDiscNumber());
        setAlbumMediaId(null);
        setAlbumName(track.getAlbumName());
        setAlbumArtUrl(track.getAlbumArtUrl());
        setBlurredAlbumArtUrl(track.getBlurredAlbumArtUrl());
        setDominantColor(track.getDominantColor());
        setAvailable(track.isAvailable());
        setParentalAdvisory(track.isParentalAdvisory());
        setArtistId(track.getArtistId());
        setArtistMediaId(null);
        setArtistName(track.getArtistName());
        // The API track holds names as arrays; they are converted to lists before being stored as
        // string-list columns.
        setCoverArtistNames(CollectionUtil.stringArrayToArrayList(track.getCoverArtistNames()));
        setFeaturingArtistNames(CollectionUtil.stringArrayToArrayList(track.getFeaturingArtistNames()));
        setCreditNames(CollectionUtil.stringArrayToArrayList(track.getCreditNames()));
        setAudioUrl(track.getAudioUrl());
        setAudioFilepath(null);
        setLyrics(track.getLyrics());
        setBought(bought);
        setBoughtAt(boughtAt);
        setStarred(starred);
        setStarredAt(starredAt);
        setAddedAt(null);
        setTitleTrack(track.isTitleTrack());
        setStarCount(track.getStarCount());
        setReviewCount(track.getReviewCount());
        // Collects the id of each Artist in getArtists into a list through the KeyGetter; the raw
        // List cast is what lets that result reach the List<String> setter.
        setArtistIds((List) CollectionUtil.getCollectionFromProperty(track.getArtists(), new CollectionUtil.KeyGetter() {
            @Override
            public final Object getKey(final Object o) {
                return ((Artist) o).getId();
            }
        }));
        setFeaturingArtistIds((List) CollectionUtil.getCollectionFromProperty(track.getFeaturingArtists(), new CollectionUtil.KeyGetter() {
            @Override
            public final Object getKey(final Object o) {
                return ((Artist) o).getId();
            }
        }));
        setPopularity(track.getPopularity());
        setPodcast(track.isPodcast());
        setAodPriceType(track.getAodPriceType());
        setMp3PriceType(track.getMp3PriceType());
    }

    /**
     * Expects each key to hold the boxed type it is cast to; a value of another type throws
     * ClassCastException. number, duration, available, bought and starred are read unconditionally
     * and unboxed into primitive setters, so they must be present and non-null.
     */
    public TrackContent(final Map<String, Object> trackItem) {
        super();
        this.setId((String) trackItem.get("track_id"));
        this.setNumber((Integer) trackItem.get("number"));
        this.setName((String) trackItem.get("name"));
        this.setDuration((Integer) trackItem.get("duration"));
        this.setAlbumId((String) trackItem.get("album_id"));

        {
            setAlbumName((String) trackItem.get("album_name"));
        }


        this.setAlbumArtUrl((String) trackItem.get("album_art_url"));
        this.setBlurredAlbumArtUrl((String) trackItem.get("blurred_album_art_url"));
        this.setDominantColor((String) trackItem.get("dominant_color"));
        this.setAvailable((Boolean) trackItem.get("available"));
        // Unlike available, a missing or null parental_advisory is read as false instead of being
        // unboxed.
        Boolean parentalAdvisory = (Boolean) trackItem.get("parental_advisory");

        {
            setParentalAdvisory(parentalAdvisory == null ? false : parentalAdvisory.booleanValue());
        }

        this.setArtistId((String) trackItem.get("artist_id"));
        this.setArtistName((String) trackItem.get("artist_name"));
        this.setCoverArtistNames((java.util.List<String>) trackItem.get("cover_artist_names"));
        this.setFeaturingArtistNames((java.util.List<String>) trackItem.get("featuring_artist_names"));
        this.setCreditNames((java.util.List<String>) trackItem.get("credit_names"));
        this.setAudioUrl((String) trackItem.get("audio_url"));
        this.setLyrics((String) trackItem.get("lyrics"));
        this.setBought((Integer) trackItem.get("bought"));
        // Date strings are converted by the inherited parseDate before storage.
        this.setBoughtAt(parseDate((String) trackItem.get("bought_at")));
        this.setStarred((Integer) trackItem.get("starred"));
        this.setStarredAt(parseDate((String) trackItem.get("starred_at")));

        // The optional keys below are only applied when present, so an absent key leaves the
        // column unset and the getter's default applies (disc number 1, counts and popularity 0).
        // A key that is present but null is still unboxed.
        if (trackItem.containsKey("disc_number")) {
            this.setDiscNumber((Integer) trackItem.get("disc_number"));
        }

        if (trackItem.containsKey("title_track")) {
            this.setTitleTrack((Boolean) trackItem.get("title_track"));
        }

        if (trackItem.containsKey("star_count")) {
            setStarCount((Integer) trackItem.get("star_count"));
        }

        // The map's comment_count key feeds the review_count column.
        if (trackItem.containsKey("comment_count")) {
            setReviewCount((Integer) trackItem.get("comment_count"));
        }

        // artists is a list of maps; only each map's id is kept, in list order, e.g. [{id: a1},
        // {id: a2}] gives [a1, a2].
        if (trackItem.containsKey("artists")) {
            ArrayList<String> artistIds = new ArrayList<>();
            List<Map> artistDicts = (List<Map>) trackItem.get("artists");
            for (Map artistDict : artistDicts) {
                artistIds.add((String) artistDict.get("id"));
            }

            setArtistIds(artistIds);
        }

        if (trackItem.containsKey("featuring_artists")) {
            ArrayList<String> featuringArtistIds = new ArrayList<>();
            List<Map> featuringArtistDicts = (List<Map>) trackItem.get("featuring_artists");
            for (Map featuringArtistDict : featuringArtistDicts) {
                featuringArtistIds.add((String) featuringArtistDict.get("id"));
            }

            setFeaturingArtistIds(featuringArtistIds);
        }

        if (trackItem.containsKey("popularity")) {
            setPopularity((Integer) trackItem.get("popularity"));
        }

        // The map's is_podcast key feeds the podcast column.
        if (trackItem.containsKey("is_podcast")) {
            this.setPodcast((Boolean) trackItem.get("is_podcast"));
        }

        if (trackItem.containsKey("aod_price_type")) {
            this.setAodPriceType((String) trackItem.get("aod_price_type"));
        }

        if (trackItem.containsKey("mp3_price_type")) {
            setMp3PriceType((String) trackItem.get("mp3_price_type"));
        }
    }

    /**
     * Needs every column named below in the cursor's projection, positioned on a row; a missing
     * name makes getColumnIndex return -1 and the read fails.
     */
    public TrackContent(final Cursor cursor) {
        super();
        // Starts true and is cleared unless the podcast column is exactly 1, so any other stored
        // number reads as not a podcast.
        boolean podcast = true;
        this.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        // track_id and media_id are null-checked so an SQL NULL stays null, which isMatched and
        // hasLocalAudio rely on.
        if (!cursor.isNull(cursor.getColumnIndex("track_id"))) {
            this.setId(cursor.getString(cursor.getColumnIndex("track_id")));
        }
        else {
            this.setId(null);
        }

        if (!cursor.isNull(cursor.getColumnIndex("media_id"))) {
            this.setMediaId(cursor.getString(cursor.getColumnIndex("media_id")));
        }
        else {
            this.setMediaId(null);
        }

        this.setNumber(cursor.getInt(cursor.getColumnIndex("number")));
        this.setName(cursor.getString(cursor.getColumnIndex("name")));
        this.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        this.setAlbumId(cursor.getString(cursor.getColumnIndex("album_id")));
        this.setAlbumMediaId(cursor.getString(cursor.getColumnIndex("album_media_id")));
        this.setAlbumName(cursor.getString(cursor.getColumnIndex("album_name")));
        this.setAlbumArtUrl(cursor.getString(cursor.getColumnIndex("album_art_url")));
        this.setAlbumArtFilepath(cursor.getString(cursor.getColumnIndex("album_art_filepath")));
        this.setBlurredAlbumArtUrl(cursor.getString(cursor.getColumnIndex("blurred_album_art_url")));
        this.setDominantColor(cursor.getString(cursor.getColumnIndex("dominant_color")));
        // Flag columns are 1/0 integers; only 1 counts as true.
        this.setAvailable(cursor.getInt(cursor.getColumnIndex("available")) == 1);
        this.setParentalAdvisory(cursor.getInt(cursor.getColumnIndex("parental_advisory")) == 1);
        this.setArtistId(cursor.getString(cursor.getColumnIndex("artist_id")));
        this.setArtistMediaId(cursor.getString(cursor.getColumnIndex("artist_media_id")));
        this.setArtistName(cursor.getString(cursor.getColumnIndex("artist_name")));
        // List columns are decoded from their stored form by the inherited getAsStringList(cursor,
        // index).
        this.setCoverArtistNames(this.getAsStringList(cursor, cursor.getColumnIndex("cover_artist_names")));
        this.setFeaturingArtistNames(this.getAsStringList(cursor, cursor.getColumnIndex("featuring_artist_names")));
        this.setCreditNames(this.getAsStringList(cursor, cursor.getColumnIndex("credit_names")));
        this.setAudioUrl(cursor.getString(cursor.getColumnIndex("audio_url")));
        this.setAudioFilepath(cursor.getString(cursor.getColumnIndex("audio_filepath")));
        this.setLyrics(cursor.getString(cursor.getColumnIndex("lyrics")));
        this.setBought(cursor.getInt(cursor.getColumnIndex("bought")));
        // Date columns go through the inherited getAsDate(cursor, index).
        this.setBoughtAt(this.getAsDate(cursor, cursor.getColumnIndex("bought_at")));
        this.setStarred(cursor.getInt(cursor.getColumnIndex("starred")));
        this.setStarredAt(this.getAsDate(cursor, cursor.getColumnIndex("starred_at")));
        // Unlike the MediaStore path, added_at is read with getLong and so is always set to a
        // number.
        this.setAddedAt(cursor.getLong(cursor.getColumnIndex("added_at")));
        this.setDiscNumber(cursor.getInt(cursor.getColumnIndex("disc_number")));
        this.setTitleTrack(cursor.getInt(cursor.getColumnIndex("title_track")) == 1);
        this.setStarCount(cursor.getInt(cursor.getColumnIndex("star_count")));
        this.setReviewCount(cursor.getInt(cursor.getColumnIndex("review_count")));
        this.setArtistIds(this.getAsStringList(cursor, cursor.getColumnIndex("artist_ids")));
        this.setFeaturingArtistIds(this.getAsStringList(cursor, cursor.getColumnIndex("featuring_artist_ids")));
        this.setPopularity(cursor.getInt(cursor.getColumnIndex("popularity")));
        if (cursor.getInt(cursor.getColumnIndex("podcast")) != 1) {
            podcast = false;
        }

        this.setPodcast(podcast);
        this.setAodPriceType(cursor.getString(cursor.getColumnIndex("aod_price_type")));
        this.setMp3PriceType(cursor.getString(cursor.getColumnIndex("mp3_price_type")));
    }

    /**
     * getAsInteger gives null both for a missing key and for a value it cannot convert to Integer;
     * either case returns defaultValue.
     */
    private static int getInt(final ContentValues values, final String key, final int defaultValue) {
        Integer value = values.getAsInteger(key);
        return value != null ? value.intValue() : defaultValue;
    }

    /**
     * Builds a device-only track from a MediaStore audio row: server ids, URLs and counts are
     * blank or zero, and only MediaStore columns fill the media ids, file paths, names and date
     * added.
     */
    public static TrackContent fromMediaStoreTrack(final ContentValues values) {
        TrackContent track = new TrackContent();
        track.setRowId(null);
        track.setId(null);
        // MediaStore's _id becomes the media id as a string; without it the media id stays null
        // and hasLocalAudio is false.
        if (values.containsKey("_id")) {
            track.setMediaId(values.getAsString("_id"));
        }
        else {
            track.setMediaId(null);
        }

        // MediaStore encodes the disc number in the thousands of the track number
        int trackNo = TrackContent.getInt(values, "track", 1);
        // Example: track 2005 gives disc 2, number 5; track 7 gives disc 0, number 7; a missing
        // track key uses the default 1, giving disc 0, number 1.
        int discNo = trackNo / 1000;
        trackNo %= 1000;
        track.setNumber(trackNo);
        track.setDiscNumber(discNo);
        track.setName(values.getAsString("title"));
        // MediaStore duration is in milliseconds and is stored in whole seconds with truncation,
        // e.g. 215999 becomes 215; a missing duration becomes 0.
        track.setDuration(TrackContent.getInt(values, "duration", 0) / 1000);
        track.setAlbumId(null);
        track.setAlbumMediaId(values.getAsString("album_id"));
        track.setAlbumName(values.getAsString("album"));
        track.setAlbumArtUrl(null);
        track.setAlbumArtFilepath(values.getAsString("album_art"));
        track.setBlurredAlbumArtUrl(null);
        // Device tracks get a fixed black dominant color and are always marked available without
        // parental advisory.
        track.setDominantColor("#000000");
        track.setAvailable(true);
        track.setParentalAdvisory(false);
        track.setArtistId(null);
        // artist_id must be present and convertible to a Long; otherwise getAsLong returns null
        // and the row is rejected with IllegalArgumentException.
        Long artistMediaId = values.getAsLong("artist_id");
        if (artistMediaId == null) {
            throw new IllegalArgumentException("albumMediaId is null");
        }

        track.setArtistMediaId(Long.toString(artistMediaId.longValue()));
        String artistName = values.getAsString("artist");
        track.setArtistName(artistName);
        // The single artist name, even when null, becomes the only cover artist name.
        ArrayList<String> artistNames = new ArrayList<>();
        artistNames.add(artistName);
        track.setCoverArtistNames(artistNames);
        track.setFeaturingArtistNames(new ArrayList<String>());
        track.setCreditNames(new ArrayList<String>());
        track.setAudioUrl(null);
        track.setAudioFilepath(values.getAsString("_data"));
        track.setLyrics(null);
        track.setBought(0);
        track.setBoughtAt(null);
        track.setStarred(0);
        track.setStarredAt(null);
        // date_added is stored unchanged and may be null when the row lacks it.
        track.setAddedAt(values.getAsLong("date_added"));
        track.setTitleTrack(false);
        track.setStarCount(0);
        track.setReviewCount(0);
        track.setArtistIds(new ArrayList<String>());
        track.setFeaturingArtistIds(new ArrayList<String>());
        track.setPopularity(0);
        track.setPodcast(false);
        return track;
    }

    /**
     * Refreshes server-side fields from an API track. Id and artist id are replaced only when the
     * incoming value is non-null, lyrics only when non-blank; every other copied field is
     * overwritten even with null. Row id, media ids, album name, file paths, bought, starred and
     * added_at are left untouched.
     */
    public final void update(final Track track) {
        if (track.getId() != null) {
            this.setId(track.getId());
        }

        this.setNumber(track.getNumber());
        this.setName(track.getName());
        this.setDuration(track.getDuration());
        this.setAlbumId(track.getAlbumId());
        this.setAlbumArtUrl(track.getAlbumArtUrl());
        this.setBlurredAlbumArtUrl(track.getBlurredAlbumArtUrl());
        this.setDominantColor(track.getDominantColor());
        this.setAvailable(track.isAvailable());
        this.setParentalAdvisory(track.isParentalAdvisory());
        if (track.getArtistId() != null) {
            this.setArtistId(track.getArtistId());
        }

        this.setArtistName(track.getArtistName());
        this.setCoverArtistNames(CollectionUtil.stringArrayToArrayList(track.getCoverArtistNames()));
        this.setFeaturingArtistNames(CollectionUtil.stringArrayToArrayList(track.getFeaturingArtistNames()));
        this.setCreditNames(CollectionUtil.stringArrayToArrayList(track.getCreditNames()));
        this.setAudioUrl(track.getAudioUrl());
        this.setDiscNumber(track.getDiscNumber());
        this.setTitleTrack(track.isTitleTrack());
        String lyrics = track.getLyrics();
        // Blank lyrics never erase stored lyrics; non-blank ones are stored trimmed, e.g. "  la  "
        // becomes "la".
        if (lyrics != null && !lyrics.trim().isEmpty()) {
            this.setLyrics(lyrics.trim());
        }

        this.setStarCount(track.getStarCount());
        this.setReviewCount(track.getReviewCount());
        // Artist and featuring-artist ids are rebuilt from the API track's Artist lists each time,
        // replacing the stored lists.
        this.setArtistIds((List) CollectionUtil.getCollectionFromProperty(track.getArtists(), new CollectionUtil.KeyGetter() {
            @Override
            public final Object getKey(Object o) {
                return ((Artist) o).getId();
            }
        }));
        this.setFeaturingArtistIds((List) CollectionUtil.getCollectionFromProperty(track.getFeaturingArtists(), new CollectionUtil.KeyGetter() {
            @Override
            public final Object getKey(Object o) {
                return ((Artist) o).getId();
            }
        }));
        this.setPopularity(track.getPopularity());
        this.setPodcast(track.isPodcast());
        this.setAodPriceType(track.getAodPriceType());
        this.setMp3PriceType(track.getMp3PriceType());
    }

    /**
     * Copies the server-side fields into a new API Track with createdAt null. Album name, media
     * ids, file paths, bought, starred, added_at and artist ids are not carried over.
     */
    public final Track toTrack() {
        Track track = new Track();
        track.setId(this.getId());
        track.setNumber(this.getNumber());
        track.setName(this.getName());
        track.setDuration(this.getDuration());
        track.setAlbumId(this.getAlbumId());
        track.setAlbumArtUrl(this.getAlbumArtUrl());
        track.setBlurredAlbumArtUrl(this.getBlurredAlbumArtUrl());
        track.setDominantColor(this.getDominantColor());
        track.setAvailable(this.isAvailable());
        track.setParentalAdvisory(this.isParentalAdvisory());
        track.setArtistId(this.getArtistId());
        track.setArtistName(this.getArtistName());
        List<String> cans = this.getCoverArtistNames();
        // The list getters never return null (an unset column gives an empty list), so these
        // conversions yield empty arrays rather than failing.
        String[] cansArray = this.getCoverArtistNames().toArray(new String[cans.size()]);
        track.setCoverArtistNames(cansArray);
        List<String> fans = this.getFeaturingArtistNames();
        String[] fansArray = this.getFeaturingArtistNames().toArray(new String[fans.size()]);
        track.setFeaturingArtistNames(fansArray);
        List<String> creditNames = this.getCreditNames();
        String[] creditNamesArray = this.getCreditNames().toArray(new String[creditNames.size()]);
        track.setCreditNames(creditNamesArray);
        track.setAudioUrl(this.getAudioUrl());
        track.setLyrics(this.getLyrics());
        track.setCreatedAt(null);
        track.setDiscNumber(this.getDiscNumber());
        track.setTitleTrack(this.isTitleTrack());
        track.setStarCount(this.getStarCount());
        track.setReviewCount(this.getReviewCount());
        track.setPopularity(this.getPopularity());
        track.setPodcast(this.isPodcast());
        track.setAodPriceType(this.getAodPriceType());
        track.setMp3PriceType(this.getMp3PriceType());
        return track;
    }

    /**
     * Merges another record into this one. Identifiers, URLs and paths are taken only when the
     * incoming value is non-empty, so a server record cannot wipe a local file link or the
     * reverse; number, name, duration, names lists, counts and flags are always overwritten.
     */
    public final void update(final TrackContent track) {
        // getRowId reports 0 when unset, so this adopts the other row id only when this record has
        // none yet.
        if (this.getRowId() <= 0) {
            this.setRowId(track.getRowId());
        }

        if (!TextUtils.isEmpty(track.getId())) {
            this.setId(track.getId());
        }

        if (!TextUtils.isEmpty(track.getMediaId())) {
            this.setMediaId(track.getMediaId());
        }

        this.setNumber(track.getNumber());
        this.setName(track.getName());
        this.setDuration(track.getDuration());
        this.setDiscNumber(track.getDiscNumber());
        if (!TextUtils.isEmpty(track.getAlbumId())) {
            this.setAlbumId(track.getAlbumId());
        }

        if (!TextUtils.isEmpty(track.getAlbumMediaId())) {
            this.setAlbumMediaId(track.getAlbumMediaId());
        }

        this.setAlbumName(track.getAlbumName());
        if (!TextUtils.isEmpty(track.getAlbumArtUrl())) {
            this.setAlbumArtUrl(track.getAlbumArtUrl());
        }

        if (!TextUtils.isEmpty(track.getAlbumArtFilepath())) {
            this.setAlbumArtFilepath(track.getAlbumArtFilepath());
        }

        if (!TextUtils.isEmpty(track.getBlurredAlbumArtUrl())) {
            this.setBlurredAlbumArtUrl(track.getBlurredAlbumArtUrl());
        }

        this.setDominantColor(track.getDominantColor());
        this.setAvailable(track.isAvailable());
        this.setParentalAdvisory(track.isParentalAdvisory());
        if (!TextUtils.isEmpty(track.getArtistId())) {
            this.setArtistId(track.getArtistId());
        }

        if (!TextUtils.isEmpty(track.getArtistMediaId())) {
            this.setArtistMediaId(track.getArtistMediaId());
        }

        this.setArtistName(track.getArtistName());
        // These lists are copied wholesale; an unset list on the other record arrives as an empty
        // list and clears this one's.
        this.setCoverArtistNames(track.getCoverArtistNames());
        this.setFeaturingArtistNames(track.getFeaturingArtistNames());
        this.setCreditNames(track.getCreditNames());
        if (!TextUtils.isEmpty(track.getAudioUrl())) {
            this.setAudioUrl(track.getAudioUrl());
        }

        String filepath = track.getAudioFilepath();
        if (!TextUtils.isEmpty(filepath)) {
            this.setAudioFilepath(filepath);
        }

        String lyrics = track.getLyrics();
        if (lyrics != null && !(lyrics.trim().isEmpty())) {
            this.setLyrics(lyrics.trim());
        }

        // A zero bought or starred value on the other record never clears this one's; when
        // nonzero, its date is read from the other record's values by the inherited getAsDate.
        int bought = track.getBought();
        if (bought != 0) {
            this.setBought(bought);
            this.setBoughtAt(this.getAsDate(track.values, "bought_at"));
        }

        int starred = track.getStarred();
        if (starred != 0) {
            this.setStarred(starred);
            this.setStarredAt(this.getAsDate(track.values, "starred_at"));
        }

        // A null added_at on the other record leaves this one's in place.
        if (track.getAddedAt() != null) {
            this.setAddedAt(track.getAddedAt());
        }

        this.setTitleTrack(track.isTitleTrack());
        this.setStarCount(track.getStarCount());
        this.setReviewCount(track.getReviewCount());
        this.setArtistIds(track.getArtistIds());
        this.setFeaturingArtistIds(track.getFeaturingArtistIds());
        this.setPopularity(track.getPopularity());
        this.setPodcast(track.isPodcast());
        this.setAodPriceType(track.getAodPriceType());
        this.setMp3PriceType(track.getMp3PriceType());
    }

    /**
     * Returns 0 when _id is unset or null, which update(TrackContent) treats as no row yet.
     */
    public final long getRowId() {
        Long rowId = this.values.getAsLong("_id");
        return rowId == null ? 0 : rowId.longValue();
    }

    public final void setRowId(final Long rowId) {
        this.values.put("_id", rowId);
    }

    public final String getId() {
        return this.values.getAsString("track_id");
    }

    /**
     * Private: outside code can change the id only through the constructors and update methods.
     */
    private void setId(final String id) {
        this.values.put("track_id", id);
    }

    public final String getMediaId() {
        return this.values.getAsString("media_id");
    }

    public final void setMediaId(final String mediaId) {
        this.values.put("media_id", mediaId);
    }

    /**
     * Parses the stored media id; null stays null, and a non-numeric string throws
     * NumberFormatException.
     */
    public final Long getMediaIdLong() {
        String mediaId = this.getMediaId();
        return mediaId == null ? null : Long.valueOf(Long.parseLong(mediaId));
    }

    /**
     * Defaults to 1 when the column is unset.
     */
    public final int getNumber() {
        return TrackContent.getInt(this.values, "number", 1);
    }

    private void setNumber(final int number) {
        this.values.put("number", Integer.valueOf(number));
    }

    /**
     * Defaults to 1 when unset, though fromMediaStoreTrack stores 0 for track numbers under 1000.
     */
    public final int getDiscNumber() {
        return TrackContent.getInt(this.values, "disc_number", 1);
    }

    private void setDiscNumber(final int discNumber) {
        this.values.put("disc_number", Integer.valueOf(discNumber));
    }

    public final String getName() {
        return this.values.getAsString("name");
    }

    public final void setName(final String name) {
        this.values.put("name", name);
    }

    public final int getDuration() {
        return TrackContent.getInt(this.values, "duration", 0);
    }

    private void setDuration(final int duration) {
        this.values.put("duration", Integer.valueOf(duration));
    }

    public final String getAlbumId() {
        return this.values.getAsString("album_id");
    }

    private void setAlbumId(final String albumId) {
        this.values.put("album_id", albumId);
    }

    public final String getAlbumMediaId() {
        return this.values.getAsString("album_media_id");
    }

    public final void setAlbumMediaId(final String albumMediaId) {
        this.values.put("album_media_id", albumMediaId);
    }

    public final String getAlbumName() {
        return this.values.getAsString("album_name");
    }

    public final void setAlbumName(final String albumName) {
        this.values.put("album_name", albumName);
    }

    /**
     * Prefers the remote album art URL and falls back to the local file path when the URL is null
     * or empty; null when both are missing.
     */
    public final String getAlbumArtUri() {
        String fileUrl = this.getAlbumArtUrl();
        if (TextUtils.isEmpty(fileUrl)) {
            fileUrl = this.getAlbumArtFilepath();
        }

        return fileUrl;
    }

    public final String getAlbumArtUrl() {
        return this.values.getAsString("album_art_url");
    }

    private void setAlbumArtUrl(final String albumArtUrl) {
        this.values.put("album_art_url", albumArtUrl);
    }

    public final String getAlbumArtFilepath() {
        return this.values.getAsString("album_art_filepath");
    }

    public final void setAlbumArtFilepath(final String albumArtFilepath) {
        this.values.put("album_art_filepath", albumArtFilepath);
    }

    public final String getBlurredAlbumArtUrl() {
        return this.values.getAsString("blurred_album_art_url");
    }

    private void setBlurredAlbumArtUrl(final String blurredAlbumArtUrl) {
        this.values.put("blurred_album_art_url", blurredAlbumArtUrl);
    }

    public final String getDominantColor() {
        return this.values.getAsString("dominant_color");
    }

    private void setDominantColor(final String dominantColor) {
        this.values.put("dominant_color", dominantColor);
    }

    /**
     * True only when both the server track id and the device media id are set, linking a server
     * track to a local file.
     */
    public final boolean isMatched() {
        return this.getMediaId() != null && this.getId() != null ? true : false;
    }

    public final boolean isAvailable() {
        // Only a stored 1 is true; unset reads as 0 and so false.
        boolean available = TrackContent.getInt(this.values, "available", 0) == 1 ? true : false;
        return available;
    }

    /**
     * Writes 1 or 0 so the value reads back through both the ==1 check in isAvailable and the
     * cursor constructor.
     */
    private void setAvailable(final boolean available) {
        int value = 1;
        ContentValues contentValues = this.values;

        if (available) {
            contentValues.put("available", Integer.valueOf(value));
            return;
        }

        value = 0;

        contentValues.put("available", Integer.valueOf(value));
    }

    /**
     * Same 1/0 encoding as available, read back by isParentalAdvisory.
     */
    private void setParentalAdvisory(final boolean parentalAdvisory) {
        int value = 1;
        ContentValues contentValues = this.values;

        if (parentalAdvisory) {
            contentValues.put("parental_advisory", Integer.valueOf(value));
            return;
        }

        value = 0;

        contentValues.put("parental_advisory", Integer.valueOf(value));
    }

    public final boolean isParentalAdvisory() {
        return TrackContent.getInt(this.values, "parental_advisory", 0) == 1 ? true : false;
    }

    public final String getArtistId() {
        return this.values.getAsString("artist_id");
    }

    public final void setArtistId(final String artistId) {
        this.values.put("artist_id", artistId);
    }

    public final String getArtistMediaId() {
        return this.values.getAsString("artist_media_id");
    }

    public final void setArtistMediaId(final String artistMediaId) {
        this.values.put("artist_media_id", artistMediaId);
    }

    public final String getArtistName() {
        // Credit names, when any exist, replace the stored artist name, joined with ", ": ["A",
        // "B"] gives "A, B". The artist_name column is returned only when the credit list is
        // empty.
        return this.getCreditNames() != null && this.getCreditNames().size() > 0 ? TextUtils.join(", ", this.getCreditNames()) : this.values.getAsString("artist_name");
    }

    public final void setArtistName(final String artistName) {
        this.values.put("artist_name", artistName);
    }

    /**
     * Never returns null: an unset column yields a new empty list.
     */
    public final List<String> getCoverArtistNames() {
        List<String> result;
        List<String> stored = TrackContent.super.getAsStringList(this.values, "cover_artist_names");
        if (stored == null) {
            result = new ArrayList<>();
        }
        else {
            result = stored;
        }

        return result;
    }

    public final void setCoverArtistNames(final List<String> coverArtistNames) {
        TrackContent.super.putAsStringList(this.values, "cover_artist_names", coverArtistNames);
    }

    /**
     * Empty string when there are no cover artists.
     */
    public final String getCoverArtistNamesString() {
        return TextUtils.join(", ", this.getCoverArtistNames());
    }

    public final List<String> getFeaturingArtistNames() {
        List<String> result;
        List<String> stored = TrackContent.super.getAsStringList(this.values, "featuring_artist_names");
        if (stored == null) {
            result = new ArrayList<>();
        }
        else {
            result = stored;
        }

        return result;
    }

    private void setFeaturingArtistNames(final List<String> featuringArtistNames) {
        TrackContent.super.putAsStringList(this.values, "featuring_artist_names", featuringArtistNames);
    }

    public final String getFeaturingArtistNamesString() {
        return TextUtils.join(", ", this.getFeaturingArtistNames());
    }

    /**
     * Private because it is used only by getArtistName and the copy paths; an unset column gives
     * an empty list.
     */
    private List<String> getCreditNames() {
        List<String> result;
        List<String> stored = TrackContent.super.getAsStringList(this.values, "credit_names");
        if (stored == null) {
            result = new ArrayList<>();
        }
        else {
            result = stored;
        }

        return result;
    }

    private void setCreditNames(final List<String> creditNames) {
        TrackContent.super.putAsStringList(this.values, "credit_names", creditNames);
    }

    public final String getAudioUrl() {
        return this.values.getAsString("audio_url");
    }

    public final void setAudioUrl(final String audioUrl) {
        this.values.put("audio_url", audioUrl);
    }

    public final String getAudioFilepath() {
        return this.values.getAsString("audio_filepath");
    }

    public final void setAudioFilepath(final String audioFilepath) {
        this.values.put("audio_filepath", audioFilepath);
    }

    public final String getLyrics() {
        return this.values.getAsString("lyrics");
    }

    public final void setLyrics(final String lyrics) {
        this.values.put("lyrics", lyrics);
    }

    public final int getBought() {
        return TrackContent.getInt(this.values, "bought", 0);
    }

    public final void setBought(final int bought) {
        this.values.put("bought", Integer.valueOf(bought));
    }

    public final boolean isBought() {
        // Only the value 2 counts as bought; 0, 1 or any other value gives false.
        boolean bought = this.getBought() == 2 ? true : false;
        return bought;
    }

    /**
     * Stored through the inherited date helper; update(TrackContent) reads it back with getAsDate.
     */
    public final void setBoughtAt(final Date boughtAt) {
        TrackContent.super.putContentValueAsDate(this.values, "bought_at", boughtAt);
    }

    public final boolean isStarred() {
        // As with bought, only the value 2 counts as starred.
        return this.getStarred() == 2 ? true : false;
    }

    public final int getStarred() {
        return TrackContent.getInt(this.values, "starred", 0);
    }

    public final void setStarred(final int starred) {
        this.values.put("starred", Integer.valueOf(starred));
    }

    public final void setStarredAt(final Date starredAt) {
        TrackContent.super.putContentValueAsDate(this.values, "starred_at", starredAt);
    }

    public final Long getAddedAt() {
        return this.values.getAsLong("added_at");
    }

    public final void setAddedAt(final Long addedAt) {
        this.values.put("added_at", addedAt);
    }

    /**
     * title_track is the one flag stored as a Boolean instead of 1/0; an absent key reads as
     * false.
     */
    public final boolean isTitleTrack() {
        return this.values.containsKey("title_track") ? this.values.getAsBoolean("title_track").booleanValue() : false;
    }

    public final void setTitleTrack(final boolean titleTrack) {
        this.values.put("title_track", Boolean.valueOf(titleTrack));
    }

    public final int getStarCount() {
        // Defaults to 0 when unset or not convertible.
        Integer starCount = this.values.getAsInteger("star_count");
        return starCount != null ? starCount.intValue() : 0;
    }

    public final void setStarCount(final int starCount) {
        this.values.put("star_count", Integer.valueOf(starCount));
    }

    public final int getReviewCount() {
        // Defaults to 0 when unset; the map constructor fills it from comment_count.
        Integer reviewCount = this.values.getAsInteger("review_count");
        return reviewCount != null ? reviewCount.intValue() : 0;
    }

    public final void setReviewCount(final int reviewCount) {
        this.values.put("review_count", Integer.valueOf(reviewCount));
    }

    public final List<String> getArtistIds() {
        List<String> result;
        List<String> stored = TrackContent.super.getAsStringList(this.values, "artist_ids");
        if (stored == null) {
            result = new ArrayList<>();
        }
        else {
            result = stored;
        }

        return result;
    }

    private void setArtistIds(final List<String> artistIds) {
        TrackContent.super.putAsStringList(this.values, "artist_ids", artistIds);
    }

    public final List<String> getFeaturingArtistIds() {
        List<String> result;
        List<String> stored = TrackContent.super.getAsStringList(this.values, "featuring_artist_ids");
        if (stored == null) {
            result = new ArrayList<>();
        }
        else {
            result = stored;
        }

        return result;
    }

    private void setFeaturingArtistIds(final List<String> artistIds) {
        TrackContent.super.putAsStringList(this.values, "featuring_artist_ids", artistIds);
    }

    public final int getPopularity() {
        // Defaults to 0 when unset.
        Integer popularity = this.values.getAsInteger("popularity");
        return popularity != null ? popularity.intValue() : 0;
    }

    private void setPopularity(final int popularity) {
        this.values.put("popularity", Integer.valueOf(popularity));
    }

    public final boolean isPodcast() {
        // Only a stored 1 is true, matching the 1/0 written by setPodcast.
        return TrackContent.getInt(this.values, "podcast", 0) == 1 ? true : false;
    }

    private void setPodcast(final boolean podcast) {
        int value = 1;
        ContentValues contentValues = this.values;

        if (podcast) {
            contentValues.put("podcast", Integer.valueOf(value));
            return;
        }

        value = 0;

        contentValues.put("podcast", Integer.valueOf(value));
    }

    /**
     * The price type codes stay private and are exposed only through isFreeForMp3 and
     * isFreeForAod.
     */
    private String getAodPriceType() {
        return this.values.getAsString("aod_price_type");
    }

    private void setAodPriceType(final String aodPriceType) {
        this.values.put("aod_price_type", aodPriceType);
    }

    private String getMp3PriceType() {
        return this.values.getAsString("mp3_price_type");
    }

    private void setMp3PriceType(final String mp3PriceType) {
        this.values.put("mp3_price_type", mp3PriceType);
    }

    public final boolean isFreeForMp3() {
        // True only when the stored code is exactly "F"; null or any other code gives false.
        return "F".equals(this.getMp3PriceType());
    }

    public final boolean isFreeForAod() {
        return "F".equals(this.getAodPriceType());
    }

    // Server track ids are 30 characters long; any other id belongs to a local track
    public static boolean isLocalTrackId(final String trackId) {
        // A null id is never local; "12" is local, while any 30-character id is not.
        return trackId != null && trackId.length() != 30 ? true : false;
    }

    /**
     * Needs both a media id and an audio file path, and then checks the file on disk at call time,
     * so the result can change if the file is removed.
     */
    public final boolean hasLocalAudio() {
        boolean exists;
        if (!TextUtils.isEmpty(((CharSequence) this.getMediaId())) && !TextUtils.isEmpty(((CharSequence) this.getAudioFilepath()))) {
            File checkFile = new File(this.getAudioFilepath());
            exists = checkFile.exists();
        }
        else {
            exists = false;
        }

        return exists;
    }

    /**
     * Returns null after logging an error under tag beat.afp when the track has no local audio,
     * the path is empty, the file is missing, the duration is not positive, or Codegen throws
     * IOException.
     */
    public final String generateFingerprint() {

        String fingerprint = null;
        if (this.hasLocalAudio()) {
            String filepath = this.getAudioFilepath();
            if (TextUtils.isEmpty(filepath)) {
                Log.e("beat.afp", "\ub85c\uceec\ud2b8\ub799 \ud30c\uc77c\uacbd\ub85c\uac00 \uc5c6\ub2e4.");
            }
            else {
                File file = new File(filepath);
                if (!file.exists()) {
                    Log.e("beat.afp", "\ub85c\uceec\ud2b8\ub799 \ud30c\uc77c\uc774 \uc5c6\ub2e4.");
                }
                else {
                    int duration = this.getDuration();
                    int start;
                    int end;
                    // Fingerprint at most 40 seconds, skipping the first 10 seconds of long tracks
                    if (duration >= 50) {
                        // Example: a 200-second track uses seconds 10 to 50, a 40-second window.
                        start = 10;
                        end = 50;
                    }
                    else if (duration >= 40) {
                        // Example: a 45-second track uses seconds 5 to 45, its last 40 seconds.
                        end = duration;
                        start = duration - 40;
                    }
                    else {
                        // A zero or negative duration returns null before Codegen is called.
                        if (duration <= 0) {
                            Log.e("beat.afp", "\ub178\ub798\uae38\uc774\uac00 0\ucd08\uc774\ub2e4.");
                            return fingerprint;
                        }
                        // Example: a 30-second track uses the whole file, seconds 0 to 30.
                        start = 0;
                        end = duration;
                    }
                    // Always between 1 and 40 seconds here, because each branch above keeps end -
                    // start in that range.
                    int length = end - start;
                    try {
                        // Only IOException is caught, leaving the result null; other exceptions
                        // from Codegen propagate.
                        fingerprint = Codegen.getFingerPrint(file, start, length);
                    }
                    catch (IOException ex) {
                        Log.e("beat.afp", "\ud30c\uc77c\uc744 \ubabb\uc77d\uaca0\ub2e4.");
                    }
                }
                return fingerprint;
            }
        }
        else {
            Log.e("beat.afp", "\ub85c\uceec\ud2b8\ub799\uc774 \uc544\ub2c8\ub2e4.");
        }

        return fingerprint;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        notEqual: {
            TrackContent that;
            idsDiffer: {
                if(this != o) {
                    if(o == null || this.getClass() != o.getClass()) {
                        break notEqual;
                    }

                    that = (TrackContent)o;
                    String id = this.getId();
                    if(id != null) {
                        if(!id.equals(that.getId())) {
                            break idsDiffer;
                        }
                    } else if(that.getId() != null) {
                        break idsDiffer;
                    }
                }

                result = true;
            }

            return result;
        }

        result = false;
        return result;
    }

    @Override
    public int hashCode() {
        String id = this.getId();
        int hash;
        if(id != null) {
            hash = id.hashCode();
        } else {
            hash = 0;
        }

        return hash;
    }

    /**
     * Callers pass a track to callback, which hands it to a DelayedCallbackTask queued on the main
     * thread.
     */
    public static final class DelayedCallback {
        /**
         * Hands the stored track to the main thread once a worker has finished with it.
         */
        public void callback(TrackContent track) {
            // Creates a new Handler on the main Looper each call, so callback can be invoked from
            // any thread; post returns at once and the task runs later on the main thread.
            new Handler(Looper.getMainLooper()).post(new DelayedCallbackTask(this, track));
        }
    }
}
