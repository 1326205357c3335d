/*
 * Reports each ad that comes into view, once per scroll settle. While the list moves, onScroll
 * collects every visible index into the owner's exposedItems and records the current range. When
 * scrolling goes idle, indices reported at the previous idle are dropped and the rest are sent as
 * expose feedback. The current range then becomes the new already-exposed list.
 */
package com.valrelor.beat.widgets;

import com.valrelor.beat.api.model.RadioAd;

import java.util.Iterator;

/* this is inner class for _ChannelDisplayAd */
final class ChannelDisplayAdScrollListener implements HorizontalListView.OnScrollListener
{

    private _ChannelDisplayAd owner;

    ChannelDisplayAdScrollListener(_ChannelDisplayAd channeldisplayad)
    {
        owner = channeldisplayad;
    }

    public final void onScrollStateChanged(int scrollState)
    {
        if(scrollState == SCROLL_STATE_IDLE)
        {
            // Example: alreadyExposedItems is {0,1,2} and scrolling reports 1..4, then 3..6, so
            // exposedItems is {1..6}; removing 0, 1 and 2 leaves 3..6, which are sent, and 3..6
            // becomes the new list.
            Iterator iterator = owner.alreadyExposedItems.iterator();
            do
            {
            	if(!iterator.hasNext()) 
            	{
            		break;
            	}
            	Integer integer = (Integer)iterator.next();
            	owner.exposedItems.remove(integer);
            } while(true);
            iterator = owner.exposedItems.iterator();
            do
            {
                if(!iterator.hasNext()) 
                {
                	break;
                }
                Integer integer1 = (Integer)iterator.next();
                RadioAd ad1 = owner.adapter.getItem(integer1);
                if(ad1 != null)
                {
                	owner.feedbackForAd(owner.adapter.getItem(integer1).getId(), "expose");
                }
            } while(true);
            
            owner.alreadyExposedItems.clear();
            for(int i = owner.currentVisibleStart; i < owner.currentVisibleEnd; i++)
            {
            	owner.alreadyExposedItems.add(Integer.valueOf(i));
            }

            owner.exposedItems.clear();
        }
    }

    public final void onScroll(int firstVisibleItem, int visibleItemCount)
    {
        // exposedItems is a HashSet, so an index reported by many onScroll calls is stored once.
        for(int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)
        {
        	owner.exposedItems.add(Integer.valueOf(i));
        }

        owner.currentVisibleStart = firstVisibleItem;
        owner.currentVisibleEnd = firstVisibleItem + visibleItemCount;
    }

}
