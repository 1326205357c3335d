/*
 * Describes one row of the channel management list. A row is either a header with text and an
 * optional description, or a channel together with the mychannel flag.
 */
package com.valrelor.beat.api.model;

public final class RadioManageChannelItemCompat {


    public static enum ITEM_TYPE {
        HEADER, CHANNEL
    }

    public ITEM_TYPE type;

    public RadioChannel channel;

    public boolean mychannel;

    public String headerText;

    public String headerDescription;

    /**
     * Delegates to the one-argument constructor, so type is set to HEADER before the description
     * is stored.
     */
    public RadioManageChannelItemCompat(String headerText, String headerDescription) {
        this(headerText);
        this.headerDescription = headerDescription;
    }

    public RadioManageChannelItemCompat(String headerText) {
        type = ITEM_TYPE.HEADER;
        this.headerText = headerText;
    }

    public RadioManageChannelItemCompat(boolean mychannel, RadioChannel channel) {
        type = ITEM_TYPE.CHANNEL;
        this.mychannel = mychannel;
        this.channel = channel;
    }

}
