package com.valrelor.beat.provider.contents;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixSharing;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.provider.providers.MixProvider;
import com.valrelor.beat.utils.NullSafeMap;

import java.util.Date;
import java.util.Map;

/**
 * A mix kept as the column values of the "mixes" table. owned is 1 for the user's own mixes, 0
 * for others' and -1 while unknown; sharing and played_at describe how the user got it.
 */
public class MixContent extends BaseContent {
    public static final Parcelable.Creator<MixContent> CREATOR = new Parcelable.Creator<MixContent>() {
        @Override
        public MixContent createFromParcel(Parcel parcel) {
            return new MixContent(parcel);
        }

        @Override
        public MixContent[] newArray(int size) {
            return new MixContent[size];
        }
    };

    /**
     * First owner as listed by the server, when the list came with the mix. Not stored.
     */
    public User firstOwner;

    public MixContent(Parcel parcel) {
        super(parcel);
    }

    public MixContent(ContentValues contentValues) {
        values.putAll(contentValues);
    }

    /**
     * sharing may be a MixProvider.NotShared and playedAt a MixProvider.NotPlayed, which both
     * leave the fields empty, as null does.
     */
    public MixContent(Mix mix, UserContent currentUser, int owned, MixSharing sharing, Date playedAt) {
        update(mix);
        setMyFavorite(currentUser != null && mix.hasFavoriteWithProperty(currentUser));
        setOwned(owned);
        if (sharing != null && !(sharing instanceof MixProvider.NotShared)) {
            setSharedBy(sharing.getSenderId());
            setSharingId(sharing.getId());
            setSharingNote(sharing.getNote());
            setSharingNoteStickerId(sharing.getNoteStickerId());
        }
        setPlayedAt(playedAt instanceof MixProvider.NotPlayed ? null : playedAt);
    }

    /**
     * From a sync item, whose keys are the column names and whose dates are server date text.
     */
    public MixContent(Map<String, Object> item) {
        NullSafeMap<String, Object> map = new NullSafeMap<String, Object>(item);
        setId(map.getAsString("id"));
        setName(map.getAsString("name"));
        setDescription(map.getAsString("description"));
        setPresetCover(map.getAsString("preset_cover"));
        setCoverUrl(map.getAsString("cover_url"));
        setState(map.getAsString("state"));
        setTracksCount(map.getAsInt("tracks_count"));
        setTotalLength(map.getAsInt("total_length"));
        setCreatedBy(map.getAsString("created_by"));
        setCreatedAt(parseDate(map.getAsString("created_at")));
        setFavoriteCount(map.getAsInt("favorites_count"));
        setMyFavorite(map.getAsBoolean("my_favorite"));
        setSharedBy(map.getAsString("shared_by_id"));
        setSharingId(map.getAsString("sharing_id"));
        setSharingNote(map.getAsString("sharing_note"));
        setSharingNoteStickerId(map.getAsInt("sharing_note_sticker_id"));
        setPlayedAt(parseDate(map.getAsString("played_at")));
        setOwned(map.getAsBoolean("owned") ? 1 : 0);
        setOwnedAt(parseDate(map.getAsString("owned_at")));
        setMixType(map.getAsString("mix_type"));
        setMixSmartType(map.getAsString("mix_smart_type"));
        setMixAlbumId(map.getAsString("mix_album_id"));
    }

    public MixContent(Cursor c) {
        setId(c.getString(c.getColumnIndex("id")));
        setName(c.getString(c.getColumnIndex("name")));
        setDescription(c.getString(c.getColumnIndex("description")));
        setPresetCover(c.getString(c.getColumnIndex("preset_cover")));
        setCoverUrl(c.getString(c.getColumnIndex("cover_url")));
        setState(c.getString(c.getColumnIndex("state")));
        setTracksCount(c.getInt(c.getColumnIndex("tracks_count")));
        setTotalLength(c.getInt(c.getColumnIndex("total_length")));
        setCreatedBy(c.getString(c.getColumnIndex("created_by")));
        setCreatedAt(getAsDate(c, c.getColumnIndex("created_at")));
        setFavoriteCount(c.getInt(c.getColumnIndex("favorites_count")));
        setMyFavorite(c.getInt(c.getColumnIndex("my_favorite")) == 1);
        setSharedBy(c.getString(c.getColumnIndex("shared_by_id")));
        setSharingId(c.getString(c.getColumnIndex("sharing_id")));
        setSharingNote(c.getString(c.getColumnIndex("sharing_note")));
        setSharingNoteStickerId(c.getInt(c.getColumnIndex("sharing_note_sticker_id")));
        setPlayedAt(getAsDate(c, c.getColumnIndex("played_at")));
        setOwned(c.getInt(c.getColumnIndex("owned")));
        setOwnedAt(getAsDate(c, c.getColumnIndex("owned_at")));
        setMixType(c.getString(c.getColumnIndex("mix_type")));
        setMixSmartType(c.getString(c.getColumnIndex("mix_smart_type")));
        setMixAlbumId(c.getString(c.getColumnIndex("mix_album_id")));
    }

    /**
     * Takes the server's fields of mix; the user's own fields (favorite, owned, sharing, played)
     * stay as they are.
     */
    public final void update(Mix mix) {
        setId(mix.getId());
        setName(mix.getName());
        setDescription(mix.getDescription());
        setPresetCover(mix.getPresetCover());
        setCoverUrl(mix.getCoverUrl());
        setState(mix.getState());
        setTracksCount(mix.getTracksCount());
        setTotalLength(mix.getTotalLength());
        setCreatedBy(mix.getCreatedBy());
        setCreatedAt(mix.getCreatedAt());
        setFavoriteCount(mix.getFavoriteUsersCount());
        if (mix.getTakedAt() != null) {
            setOwnedAt(mix.getTakedAt());
        }
        setMixType(mix.getMixType());
        setMixSmartType(mix.getMixSmartType());
        setMixAlbumId(mix.getMixAlbumId());
    }

    /**
     * The API model of this mix, for saving it to the server.
     */
    public final Mix getMix() {
        Mix mix = new Mix(getName(), getId(), getState(), getCreatedAt());
        mix.setDescription(getDescription());
        mix.setPresetCover(getPresetCover());
        mix.setCoverUrl(getCoverUrl());
        mix.setTracksCount(getTracksCount());
        mix.setTotalLength(getTotalLength());
        mix.setCreatedBy(getCreatedBy());
        mix.setFavoriteUsersCount(getFavoriteCount());
        mix.setTakedAt(getOwnedAt());
        mix.setMixType(getMixType());
        mix.setMixSmartType(getMixSmartType());
        mix.setMixAlbumId(getMixAlbumId());
        return mix;
    }

    /**
     * Makes this mix a copy of mix.
     */
    public final void copy(MixContent mix) {
        values.clear();
        values.putAll(mix.values);
        firstOwner = mix.firstOwner;
    }

    public final String getId() {
        return values.getAsString("id");
    }

    public final void setId(String id) {
        values.put("id", id);
    }

    public final String getName() {
        return values.getAsString("name");
    }

    public final void setName(String name) {
        values.put("name", name);
    }

    public final String getDescription() {
        return values.getAsString("description");
    }

    public final void setDescription(String description) {
        values.put("description", description);
    }

    public final String getPresetCover() {
        return values.getAsString("preset_cover");
    }

    public final void setPresetCover(String presetCover) {
        values.put("preset_cover", presetCover);
    }

    public final String getCoverUrl() {
        return values.getAsString("cover_url");
    }

    public final void setCoverUrl(String coverUrl) {
        values.put("cover_url", coverUrl);
    }

    public final String getState() {
        return values.getAsString("state");
    }

    public final void setState(String state) {
        values.put("state", state);
    }

    public final boolean isPublic() {
        return Mix.STATE_PUBLIC.equals(getState());
    }

    /**
     * An unsaved mix, or one the user owns.
     */
    public final boolean isEditable() {
        return getId() == null || getOwned() == 1;
    }

    /**
     * A private mix only by its owner; a public one as it can be edited.
     */
    public final boolean isDeletable() {
        return isPublic() ? isEditable() : getOwned() == 1;
    }

    /**
     * Only normal mixes can be edited; smart and featured ones cannot.
     */
    public final boolean hasFeatureEdit() {
        return Mix.MIX_TYPE_NORMAL.equals(getMixType());
    }

    public final int getTracksCount() {
        Integer count = values.getAsInteger("tracks_count");
        return count == null ? 0 : count;
    }

    public final void setTracksCount(int tracksCount) {
        values.put("tracks_count", tracksCount);
    }

    public final int getTotalLength() {
        Integer length = values.getAsInteger("total_length");
        return length == null ? 0 : length;
    }

    public final void setTotalLength(int totalLength) {
        values.put("total_length", totalLength);
    }

    public final String getCreatedBy() {
        return values.getAsString("created_by");
    }

    public final void setCreatedBy(String createdBy) {
        values.put("created_by", createdBy);
    }

    public final Date getCreatedAt() {
        return getAsDate(values, "created_at");
    }

    public final void setCreatedAt(Date createdAt) {
        putContentValueAsDate(values, "created_at", createdAt);
    }

    public final int getFavoriteCount() {
        Integer count = values.getAsInteger("favorites_count");
        return count == null ? 0 : count;
    }

    public final void setFavoriteCount(int favoriteCount) {
        values.put("favorites_count", favoriteCount);
    }

    public final boolean isMyFavorite() {
        Boolean favorite = values.getAsBoolean("my_favorite");
        return favorite != null && favorite;
    }

    public final void setMyFavorite(boolean myFavorite) {
        values.put("my_favorite", myFavorite);
    }

    public final String getSharedBy() {
        return values.getAsString("shared_by_id");
    }

    public final void setSharedBy(String sharedBy) {
        values.put("shared_by_id", sharedBy);
    }

    public final String getSharingId() {
        return values.getAsString("sharing_id");
    }

    public final void setSharingId(String sharingId) {
        values.put("sharing_id", sharingId);
    }

    public final String getSharingNote() {
        return values.getAsString("sharing_note");
    }

    public final void setSharingNote(String sharingNote) {
        values.put("sharing_note", sharingNote);
    }

    public final int getSharingNoteStickerId() {
        Integer stickerId = values.getAsInteger("sharing_note_sticker_id");
        return stickerId == null ? 0 : stickerId;
    }

    public final void setSharingNoteStickerId(int stickerId) {
        values.put("sharing_note_sticker_id", stickerId);
    }

    public final Date getPlayedAt() {
        return getAsDate(values, "played_at");
    }

    public final void setPlayedAt(Date playedAt) {
        putContentValueAsDate(values, "played_at", playedAt);
    }

    public final int getOwned() {
        Integer owned = values.getAsInteger("owned");
        return owned == null ? -1 : owned;
    }

    public final void setOwned(int owned) {
        values.put("owned", owned);
    }

    public final Date getOwnedAt() {
        return getAsDate(values, "owned_at");
    }

    public final void setOwnedAt(Date ownedAt) {
        putContentValueAsDate(values, "owned_at", ownedAt);
    }

    public final Date getOwnedAtOrCreatedAt() {
        Date ownedAt = getOwnedAt();
        return ownedAt != null ? ownedAt : getCreatedAt();
    }

    public final String getMixType() {
        return values.getAsString("mix_type");
    }

    public final void setMixType(String mixType) {
        values.put("mix_type", mixType);
    }

    public final String getMixSmartType() {
        return values.getAsString("mix_smart_type");
    }

    public final void setMixSmartType(String mixSmartType) {
        values.put("mix_smart_type", mixSmartType);
    }

    public final String getMixAlbumId() {
        return values.getAsString("mix_album_id");
    }

    public final void setMixAlbumId(String mixAlbumId) {
        values.put("mix_album_id", mixAlbumId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MixContent)) {
            return false;
        }
        String id = getId();
        return id != null ? id.equals(((MixContent) o).getId()) : ((MixContent) o).getId() == null;
    }

    @Override
    public int hashCode() {
        String id = getId();
        return id == null ? 0 : id.hashCode();
    }
}
