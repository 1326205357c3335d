/*
 * A named group of SituationRecoChannel entries with an id and a list of period strings, all
 * mapped from JSON. filterInvalidEpisodeAndSlot turns a value of 0 in each entry's episode or slot
 * into the -1 "none" value.
 */
package com.valrelor.beat.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SituationRecoChannelItem extends BeatModel {
    @Override
    public boolean isComplete() { return true; }

    @JsonProperty("id")
    int id;

    @JsonProperty("name")
    String name;

    @JsonProperty("channels")
    List<SituationRecoChannel> channels;

    @JsonProperty("period")
    List<String> periods;

    /**
     * A value of 0 in a channel's episode or slot is treated as empty.
     */
    private final int EMPTY_SLOT_OR_EPISODE = 0;

    @Override
    public int getParcelVersion() { return 1; }

    public SituationRecoChannelItem() {}

    public int getId() { return id; }
    public String getName() { return name; }
    public List<SituationRecoChannel> getChannels() { return channels; }

    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setChannels(List<SituationRecoChannel> channels) { this.channels = channels; }

    public List<String> getPeriods() { return periods; }
    public void setPeriods(List<String> periods) { this.periods = periods; }

    @Override
    public String toString() {
        // Prints only the number of channels, so channels must be non-null here.
        return "SituationRecoChannelItem{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", channels=" + channels.size() +
                ", periods=" + periods +
                '}';
    }

    /**
     * Needs channels to be non-null because the loop iterates over it directly. For example, an
     * entry with episode 0 and slot 4 ends with episode -1 and slot 4; values other than 0 are
     * left alone.
     */
    public void filterInvalidEpisodeAndSlot() {
        for (SituationRecoChannel channel : channels) {
            if (channel.getEpisodeNo() == EMPTY_SLOT_OR_EPISODE)
                channel.resetEpisode();

            if (channel.getSlotId() == EMPTY_SLOT_OR_EPISODE)
                channel.resetSlotId();
        }
    }
}
