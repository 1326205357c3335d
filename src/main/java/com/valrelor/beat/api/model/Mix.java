/*
 * Models a mix mapped from JSON and answers ownership, edit and delete questions for a given user.
 * It loads owners and favorite users lazily through MixService futures and caches them in its own
 * fields, so later calls answer from memory. Per-mix repeat, shuffle and voice-caption settings
 * live outside the model, in three SharedPreferences files keyed by mix id. Each of those files
 * keeps only values that differ from the default. The Parcelable writer and the Parcel constructor
 * must keep the same field order after the base model's data.
 */
package com.valrelor.beat.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.DeterministicFuture;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.provider.contents.UserContent;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Mix extends BeatModel {
    static final String TAG = "Mix";
    public static final String STATE_PUBLIC = "public";
    public static final String STATE_PRIVATE = "private";

    /**
     * Names of the SharedPreferences files that hold per-mix playback settings; every key inside
     * them is a mix id.
     */
    private static final String PLAY_REPEAT_PREF = "prmode.pref";
    private static final String PLAY_SHUFFLE_PREF = "psenable.pref";
    private static final String VOICE_CAPTION_PREF = "vcenable.pref";

    /**
     * Values of mixType; only MIX_TYPE_NORMAL turns on the share, edit and delete feature checks
     * at the end of the class.
     */
    public static final String MIX_TYPE_SMART = "smart";
    public static final String MIX_TYPE_NORMAL = "normal";
    public static final String MIX_TYPE_ALL = "all";
    public static final String MIX_TYPE_FEATURED = "featured";

    public static final String MIX_TYPE_SMART_STAR = "star";
    public static final String MIX_TYPE_SMART_RECEIVED_TRACK = "received_track";

    private String name;

    private String description;

    private String id;

    private String state;

    @JsonProperty("has_cover_art")
    private boolean hasCoverArt;

    @JsonProperty("preset_cover")
    private String presetCover;

    @JsonProperty("cover_url")
    private String coverUrl;

    @JsonProperty("created_by")
    private String createdBy;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("tracks_count")
    private int tracksCount;

    @JsonProperty("total_length")
    private int totalLength;

    /**
     * A null value means the favorites are not loaded, which sends hasFavorite to the service;
     * getFavoriteUsers(true) resets it to null.
     */
    @JsonProperty("favorite_users")
    private List<User> favoriteUsers;

    @JsonProperty("favorite_users_count")
    private int favoriteUsersCount;

    @JsonProperty("taked_at")
    private Date takedAt;

    /**
     * A null value means the owners are not loaded: getOwners then asks the service, while
     * isOwnedBy and peekFirstOwner treat it as no owners.
     */
    @JsonProperty("owners")
    private List<User> owners;

    @JsonProperty("mix_type")
    private String mixType;

    @JsonProperty("mix_smart_type")
    private String mixSmartType;

    @JsonProperty("mix_album_id")
    private String mixAlbumId;

    public Mix() {
        super();
    }

    public Mix(final String name, final String id, final String state, final Date createdAt) {
        super();

        this.name = name;
        this.id = id;
        this.state = state;
        this.createdAt = createdAt;
    }

    @JsonIgnore
    @Override
    public boolean isComplete() {
        // A mix counts as complete once it has any name, including the empty name set by
        // createNewMix.
        return getName() != null;
    }

    @Override
    public int getParcelVersion() {
        return 6;
    }

    /* MIX INFORMATION */
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public void setPrivateState(final boolean privateState) {
        setState(privateState ? STATE_PRIVATE : STATE_PUBLIC);
    }

    @JsonIgnore
    public User peekFirstOwner() {
        // Reads only the cached list and never starts a load; returns null when owners are absent
        // or empty.
        return (null != owners && owners.size() > 0) ? owners.get(0) : null;
    }

    @JsonIgnore
    public Future<List<User>> getOwners() {
        final Future<List<User>> ownersFuture;
        // A cached list, even an empty one, is wrapped in a DeterministicFuture without calling
        // the service.
        if (null != owners) {
            ownersFuture = new DeterministicFuture<List<User>>(owners);
        } else {
            final Mix mix = this;
            final MixService mixSvc = (MixService)MixService.serviceFromAppContext(MixService.class);
            // cache the loaded owners on this mix
            ownersFuture = new FutureChain<List<User>, List<User>>(mixSvc.getOwners(getId()),
                new ChainFunction<List<User>, List<User>>() {
                    public List<User> call(final List<User> owners) throws ExecutionException {
                        // Storing the list here makes the next getOwners call take the cached
                        // branch instead of another service request.
                        mix.owners = owners;
                        return owners;
                    }
                });
        }

        return ownersFuture;
    }

    public void setOwners(final List<User> owners) {
        this.owners = owners;
    }

    public List<User> getOwnersProperty() {
        return owners;
    }

    /**
     * Matches by id, so user must be non-null and each cached owner must have a non-null id;
     * returns false while owners are not loaded.
     */
    public boolean isOwnedBy(final User user) {
        boolean result = false;

        if (null != this.owners) {
            for (final User user2 : this.owners) {
               if (user2.getId().equals(user.getId())) {
                   result = true;
                   break;
               }
            }
        }

        return result;
    }

    @JsonIgnore
    public boolean isPublic() {
        return state != null && state.equals(STATE_PUBLIC);
    }

    @JsonIgnore
    public boolean isEditable(final User currentUser) {
        // A mix with no id yet, such as one from createNewMix, is editable by anyone; once it has
        // an id, only owners may edit it.
        return getId() == null || isOwnedBy(currentUser);
    }

    @JsonIgnore
    public boolean isDeletable(final User currentUser) {
        // Public mixes follow the edit rule, while private ones need ownership; for example, a
        // private mix with a null id and no owners is editable but not deletable.
        return isPublic() ? isEditable(currentUser) : isOwnedBy(currentUser);
    }

    public boolean hasCoverArt() {
        return hasCoverArt;
    }

    public void setHasCoverArt(final boolean hasCoverArt) {
        this.hasCoverArt = hasCoverArt;
    }

    public String getPresetCover() {
        return presetCover;
    }

    public void setPresetCover(final String presetCover) {
        this.presetCover = presetCover;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(final String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(final int totalLength) {
        this.totalLength = totalLength;
    }

    @JsonIgnore
    public Future<List<User>> getFavoriteUsers() {
        return getFavoriteUsers(false);
    }

    @JsonIgnore
    public Future<List<User>> getFavoriteUsers(boolean forceReload) {
        Future<List<User>> future = null;
        // Without forceReload, a cached list, even an empty one, is returned as is.
        if (!forceReload && null != favoriteUsers) {
            future = new DeterministicFuture<List<User>>(favoriteUsers);
        } else {
            // The forced path leaves the field null, and the service result is not stored here;
            // only hasFavorite writes the loaded list back.
            favoriteUsers = null;

            // An empty or null id skips the service and gives a future carrying null.
            if (TextUtils.isEmpty(getId())) {
                future = new DeterministicFuture<List<User>>(null);
            } else {
                final MixService mixSvc = (MixService)MixService.serviceFromAppContext(MixService.class);
                future = mixSvc.getFavoriteUsers(getId());
            }
        }

        return future;
    }

    public void setFavoriteUsers(final List<User> favoriteUsers) {
        this.favoriteUsers = favoriteUsers;
    }

    public @JsonIgnore List<User> getFavoriteUsersProperty() {
        return favoriteUsers;
    }

    public int getFavoriteUsersCount() {
        return favoriteUsersCount;
    }

    public void setFavoriteUsersCount(final int favoriteCount) {
        this.favoriteUsersCount = favoriteCount;
    }

    @JsonIgnore
    public String getReadableTotalLength() {
        // totalLength is in seconds; each part is the total in its unit minus the whole larger
        // units, and days are dropped from the text. Example: 90061 s gives 1 day, hour 25-24=1,
        // minute 1501-25*60=1, second 90061-1501*60=1, so the result is 01:01:01.
        int totalDay = (int) TimeUnit.SECONDS.toDays(totalLength);
        long totalHour = TimeUnit.SECONDS.toHours(totalLength) - TimeUnit.DAYS.toHours(totalDay);
        long totalMinute = TimeUnit.SECONDS.toMinutes(totalLength) - TimeUnit.SECONDS.toHours(totalLength)*60;
        long totalSecond = TimeUnit.SECONDS.toSeconds(totalLength) - TimeUnit.SECONDS.toMinutes(totalLength)*60;

        return String.format("%02d:%02d:%02d", totalHour, totalMinute, totalSecond);
    }

    public Date getTakedAt() {
        return takedAt;
    }

    public void setTakedAt(Date takedAt) {
        this.takedAt = takedAt;
    }

    public @JsonIgnore Date getTakedAtOrCreatedAt() {
        // Falls back to createdAt when takedAt was never set; both may be null.
        return takedAt != null ? takedAt : createdAt;
    }

    public @JsonIgnore Future<Boolean> hasFavorite(final UserContent user) {
        final Future<Boolean> result;

        // When no list is cached, this waits for the load and then checks the field. The list
        // passed to the callback is stored on this mix first.
        if (null == favoriteUsers) {
            final Mix mix = this;
            result = new FutureChain<List<User>, Boolean>(getFavoriteUsers(), new ChainFunction<List<User>, Boolean>() {
                public Boolean call(List<User> ignore) throws ExecutionException {
                    mix.favoriteUsers = ignore;
                    return mix.hasFavoriteWithProperty(user);
                }
            });
        } else {
            // With a cached list the answer is computed now and wrapped, with no service call.
            result = new DeterministicFuture<Boolean>(hasFavoriteWithProperty(user));
        }

        return result;
    }

    /**
     * user.getUserId() must be non-null; returns false when no list is cached, so callers that
     * need a loaded answer use hasFavorite instead.
     */
    public boolean hasFavoriteWithProperty(final UserContent user) {
        boolean result = false;

        if (null != favoriteUsers) {
            for (final User user2 : favoriteUsers) {
               if (user.getUserId().equals(user2.getId())) {
                   result = true;
                   break;
               }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "Mix{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", state='" + state + '\'' +
                ", hasCoverArt=" + hasCoverArt +
                ", coverUrl='" + coverUrl + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", createdAt=" + createdAt +
                ", tracksCount=" + tracksCount +
                ", totalLength=" + totalLength +
                ", favoriteUsers=" + favoriteUsers +
                ", takedAt=" + takedAt +
                '}';
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public void setTracksCount(final int tracksCount) {
        this.tracksCount = tracksCount;
    }

    @JsonIgnore
    public boolean isVoiceCaptionEnabled() {
        return isVoiceCaptionEnabled(this.id);
    }

    @JsonIgnore
    public static boolean isVoiceCaptionEnabled(final String mixId) {
        // Defaults to true when no entry exists, because the setter stores only false values;
        // MODE_MULTI_PROCESS makes Android reload the file if another process changed it.
        return BeatApp.getInstance().getSharedPreferences(VOICE_CAPTION_PREF, Context.MODE_MULTI_PROCESS)
                .getBoolean(mixId, true);
    }

    @JsonIgnore
    public void setVoiceCaptionEnabled(final boolean enable) {
        setVoiceCaptionEnabled(this.id, enable);
    }

    @JsonIgnore
    public static void setVoiceCaptionEnabled(final String mixId, final boolean enable) {
        // Empty or null ids are ignored, so a mix without an id never gets a stored setting.
        if (!TextUtils.isEmpty(mixId)) {
            final SharedPreferences pref = BeatApp.getInstance().getSharedPreferences(VOICE_CAPTION_PREF,
                    Context.MODE_MULTI_PROCESS);

            if (enable) {
                // Enabling removes the key instead of storing true, so the file holds only
                // disabled mixes; commit writes synchronously.
                if (pref.contains(mixId))
                    pref.edit().remove(mixId).commit();
            } else {
                pref.edit().putBoolean(mixId, false).commit();
            }
        }
    }

    @JsonIgnore
    public RepeatMode getPlayRepeatMode() {
        return getPlayRepeatMode(this.id);
    }

    @JsonIgnore
    public static RepeatMode getPlayRepeatMode(final String mixId) {
        final SharedPreferences pref = BeatApp.getInstance().getSharedPreferences(PLAY_REPEAT_PREF,
                Context.MODE_MULTI_PROCESS);
        // A missing key yields the code of NONE, which RepeatMode.asCode turns back into a mode.
        return RepeatMode.asCode(pref.getInt(mixId, RepeatMode.NONE.code));
    }

    @JsonIgnore
    public void setPlayRepeatMode(final RepeatMode mode) {
        setPlayRepeatMode(this.id, mode);
    }

    @JsonIgnore
    public static void setPlayRepeatMode(final String mixId, final RepeatMode mode) {
        if (!TextUtils.isEmpty(mixId)) {
            final SharedPreferences pref = BeatApp.getInstance().getSharedPreferences(PLAY_REPEAT_PREF,
                    Context.MODE_MULTI_PROCESS);

            // NONE is the default, so it is stored by removing the key; any other mode stores its
            // int code.
            if (mode == RepeatMode.NONE) {
                if (pref.contains(mixId))
                    pref.edit().remove(mixId).commit();
            } else {
                pref.edit().putInt(mixId, mode.code).commit();
            }
        }
    }

    @JsonIgnore
    public boolean isPlayShuffleEnabled() {
        return isPlayShuffleEnabled(this.id);
    }

    @JsonIgnore
    public static boolean isPlayShuffleEnabled(final String mixId) {
        // Defaults to false; the setter stores only true entries and removes the key on disable.
        return BeatApp.getInstance().getSharedPreferences(PLAY_SHUFFLE_PREF, Context.MODE_MULTI_PROCESS)
                .getBoolean(mixId, false);
    }

    @JsonIgnore
    public void setPlayShuffleEnabled(final boolean enable) {
        setPlayShuffleEnabled(this.id, enable);
    }

    @JsonIgnore
    public static void setPlayShuffleEnabled(final String mixId, final boolean enable) {
        if (!TextUtils.isEmpty(mixId)) {
            final SharedPreferences pref = BeatApp.getInstance().getSharedPreferences(PLAY_SHUFFLE_PREF,
                    Context.MODE_MULTI_PROCESS);

            if (enable) {
                pref.edit().putBoolean(mixId, true).commit();
            } else {
                if (pref.contains(mixId))
                    pref.edit().remove(mixId).commit();
            }
        }
    }

    /* PARCEL INTERFACE START */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these back one for one in this order; presetCover is not
        // written, so it comes back null after a round trip.
        super.writeToParcel(out, flags);
        out.writeString(name);
        out.writeString(description);
        out.writeString(id);
        out.writeString(state);
        // The boolean travels as one byte, 1 for true and 0 for false, matching the reader's
        // comparison with 1.
        out.writeByte(hasCoverArt ? (byte)1 : (byte)0);
        out.writeString(coverUrl);
        out.writeString(createdBy);
        writeDate(out, createdAt);
        out.writeInt(totalLength);
        // writeTypedList accepts a null list and createTypedArrayList gives null back for it, so
        // the not-loaded state survives the parcel.
        out.writeTypedList(favoriteUsers);
        out.writeInt(favoriteUsersCount);
        writeDate(out, takedAt);

        out.writeInt(tracksCount);
        out.writeTypedList(owners);

        out.writeString(mixType);
        out.writeString(mixSmartType);
        out.writeString(mixAlbumId);
    }

    public static final Parcelable.Creator<Mix> CREATOR = new Parcelable.Creator() {
        @Override public final Mix createFromParcel(Parcel source) {
            return new Mix(source);
        }
        @Override public final Mix[] newArray(int size) {
            return new Mix[size];
        }
    };

    protected Mix(Parcel in) {
        super(in);
        // Fields are read only when the inherited validParcelable flag is true after super(in);
        // otherwise each one keeps its Java default.
        if (validParcelable) {
            name = in.readString();
            description = in.readString();
            id = in.readString();
            state = in.readString();
            hasCoverArt = in.readByte() == (byte)1;
            coverUrl = in.readString();
            createdBy = in.readString();
            createdAt = readDate(in);
            totalLength = in.readInt();
            favoriteUsers = in.createTypedArrayList(User.CREATOR);
            favoriteUsersCount = in.readInt();
            takedAt = readDate(in);

            tracksCount = in.readInt();
            owners = in.createTypedArrayList(User.CREATOR);

            mixType = in.readString();
            mixSmartType = in.readString();
            mixAlbumId = in.readString();
        }
    }
    /* PARCEL INTERFACE END */

    public static Mix createNewMix(final UserContent createBy) {
        // Builds a mix with no id, so isEditable passes for anyone. It gets an empty favorites
        // list, so hasFavorite answers at once without a service call, and the normal type, so the
        // share, edit and delete features are on.
        Mix mix = new Mix();

        mix.setName("");
        mix.setCreatedAt(new Date());
        mix.setCreatedBy(createBy.getUserId());
        mix.setFavoriteUsers(new ArrayList<User>());
        mix.setMixType(Mix.MIX_TYPE_NORMAL);
        mix.setState(Mix.STATE_PUBLIC);

        return mix;
    }

    public static int getSampleMixCoverIndex(List<MixPresetCover> coverList, String coverUrl) {
        int index = -1;

        // Linear search for the first preset whose coverUrl equals the given url; returns -1 on no
        // match or an empty list, and a preset with a null coverUrl throws. Example: urls [a, b,
        // b] searched for b give 1.
        for (int i = 0; i < coverList.size(); i++) {
            String presetUrl = coverList.get(i).coverUrl;
            if (presetUrl.equals(coverUrl)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public String getMixSmartType() {
        return mixSmartType;
    }

    public void setMixSmartType(String mixSmartType) {
        this.mixSmartType = mixSmartType;
    }

    public String getMixAlbumId() {
        return mixAlbumId;
    }

    public void setMixAlbumId(String mixAlbumId) {
        this.mixAlbumId = mixAlbumId;
    }

    public String getMixType() {
        return mixType;
    }

    public void setMixType(String mixType) {
        this.mixType = mixType;
    }

    @JsonIgnore
    public boolean hasFeatureShare() {
        // A null or any other mixType returns false; all three feature checks share this rule.
        return MIX_TYPE_NORMAL.equals(mixType);
    }

    @JsonIgnore
    public boolean hasFeatureEdit() {
        return MIX_TYPE_NORMAL.equals(mixType);
    }

    @JsonIgnore
    public boolean hasFeatureDelete() {
        return MIX_TYPE_NORMAL.equals(mixType);
    }

}
