/*
 * Models one store section as Jackson fills it from JSON and as it travels between Android
 * components as a Parcelable. A section carries an id, three titles, an optional radio channel id,
 * a view type and a list of entities whose concrete class depends on entityType. When a section is
 * rebuilt from a parcel, entityType is read before the entities so that getCreator can choose the
 * Creator for them. writeToParcel and the parcel constructor must keep the same field order. If
 * the base class marks the parcel as not valid, every field stays null.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class StoreSection extends BeatModel {

    /**
     * getCreator compares entityType against these values; any other value, including null, falls
     * through to the trending keyword case.
     */
    public static final String TYPE_TRACK = "track";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_ARTIST = "artist";
    public static final String TYPE_TRENDING_KEYWORD = "trending_keyword";

    public static final String VIEW_TYPE_ALBUM = "album_cover";
    public static final String VIEW_TYPE_ARTIST = "artist";
    public static final String VIEW_TYPE_CHART = "chart";
    public static final String VIEW_TYPE_TOP_SEARCH = "top_search";

    @JsonProperty("id")
    private String id;

    @JsonProperty("entity_type")
    private String entityType;

    @JsonProperty("title")
    private String title;

    @JsonProperty("title_main")
    private String titleMain;

    @JsonProperty("title_sub")
    private String titleSub;

    @JsonProperty("radio_channel_id")
    private Integer radioChannelId;

    /**
     * Wildcard element type, so Jackson or setEntities can store a list of any BeatModel subclass.
     */
    @JsonProperty("entities")
    private List<? extends BeatModel> entities;

    @JsonProperty("view_type")
    private String viewType;

    /**
     * True if at least one of the two title parts is set, for example titleSub "Top 100" with a
     * null titleMain; id, title and entities are not checked.
     */
    public boolean isComplete() {
        return (getTitleMain() != null) || (getTitleSub() != null);
    }

    /**
     * Private, so instances otherwise come only from Jackson, which can call a private no-arg
     * constructor through reflection, or from CREATOR.
     */
    private StoreSection() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleMain() {
        return titleMain;
    }

    public void setTitleMain(String titleMain) {
        this.titleMain = titleMain;
    }

    public String getTitleSub() {
        return titleSub;
    }

    public void setTitleSub(String titleSub) {
        this.titleSub = titleSub;
    }

    public Integer getRadioChannelId() {
        return radioChannelId;
    }

    public void setRadioChannelId(Integer radioChannelId) {
        this.radioChannelId = radioChannelId;
    }

    /**
     * Returns the stored list object itself under an unchecked cast; no copy is made.
     */
    @SuppressWarnings("unchecked")
    public List<BeatModel> getEntities() {
        return (List<BeatModel>) entities;
    }

    public void setEntities(List<? extends BeatModel> entities) {
        this.entities = entities;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /**
     * Version number given to BeatModel's parcel handling; the reads below do not branch on it.
     */
    @Override
    public int getParcelVersion() {
        return 5;
    }

    /* Parcelable */
    protected StoreSection(Parcel source) {
        // The base class consumes its own part of the parcel first, so the reads below start where
        // writeToParcel's own writes start.
        super(source);
        if (!validParcelable) {
            return;
        }

        id = source.readString();
        entityType = source.readString();
        title = source.readString();
        titleMain = source.readString();
        titleSub = source.readString();
        // readValue with a class loader restores a boxed Integer, so a null channel id comes back
        // as null rather than 0.
        radioChannelId = (Integer) source.readValue(Integer.class.getClassLoader());

        // Relies on entityType having been read just above; for example "album" makes every entity
        // an Album.
        entities = source.createTypedArrayList(getCreator());
        viewType = source.readString();
    }

    /**
     * Raw Creator type because the element class differs per section; null or unknown types give
     * TrendingKeyword.CREATOR.
     */
    private Parcelable.Creator getCreator() {
        if (TYPE_TRACK.equals(entityType)) {
            return Track.CREATOR;
        } else if (TYPE_ALBUM.equals(entityType)) {
            return Album.CREATOR;
        } else if (TYPE_ARTIST.equals(entityType)) {
            return Artist.CREATOR;
        } else {
            return TrendingKeyword.CREATOR;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(entityType);
        dest.writeString(title);
        dest.writeString(titleMain);
        dest.writeString(titleSub);
        // writeValue keeps null distinct from 0, which writeInt could not do.
        dest.writeValue(radioChannelId);

        // Each element writes itself, but reading uses the single creator picked from entityType,
        // so all entities must be of the class that entityType selects.
        dest.writeTypedList(entities);
        dest.writeString(viewType);
    }

    public static final Parcelable.Creator<StoreSection> CREATOR =
            new Parcelable.Creator<StoreSection>() {
                public StoreSection createFromParcel(Parcel source) {
                    return new StoreSection(source);
                }

                public StoreSection[] newArray(int i) {
                    return new StoreSection[i];
                }
            };

}
