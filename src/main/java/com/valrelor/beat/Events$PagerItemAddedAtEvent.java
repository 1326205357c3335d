package com.valrelor.beat;

import com.valrelor.beat.api.model.AbstractStream;

public class Events$PagerItemAddedAtEvent
{
    private AbstractStream abstractStream;
    private int position;

    /**
     * position is stored unchecked; subscribers must keep it within their pager's bounds.
     */
    public Events$PagerItemAddedAtEvent(AbstractStream stream, int pos)
    {
        this.abstractStream = stream;
        this.position = pos;
    }

    public AbstractStream getStream()
    {
        return abstractStream;
    }

    public int getPosition()
    {
        return position;
    }
}
