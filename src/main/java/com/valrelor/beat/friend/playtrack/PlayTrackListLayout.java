/*
 * Stacks one PlayTrackItemView per play track. setPlayTracks returns early for an equal list.
 * Otherwise it drops the old rows and builds fresh ones, capped by the max size when isMyliving is
 * set. Each row is bound with the user and track found by its ids, and the last row's divider is
 * hidden. Rows are tracked through weak references alongside the view hierarchy.
 */
package com.valrelor.beat.friend.playtrack;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlayTrackListLayout extends LinearLayout {
	/**
	 * Caps the row count only when setPlayTracks is called with isMyliving true; the default is 2.
	 */
	private int updatedMaxSize = 2;
	public List<PlayTrackContent> playTracks;
	public List<WeakReference<PlayTrackItemView>> viewItems;
	/**
	 * Records the index of the row whose divider was last hidden.
	 */
	public int lastDividerHideIndex = 2;
	
	public PlayTrackListLayout(Context context) {
		this(context, null);
	}
	
    public PlayTrackListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
	public void setMaxSize(int max) {
		updatedMaxSize = max;
	}
	
	public void setPlayTracks(List<PlayTrackContent> updatedPlayTracks, Map<String, UserContent> userContents, Map<String, TrackContent> trackContents, boolean isMyliving) {
		// Order counts here: [a, b] followed by [b, a] is not equal, so the rows are rebuilt.
		// Only an equal list in the same order skips the rebuild.
		if(playTracks != null && updatedPlayTracks != null && playTracks.equals(updatedPlayTracks)) return;
		
		// A copy is kept, so later changes to the caller's list do not affect the next equality
		// check.
		playTracks = new ArrayList<PlayTrackContent>(updatedPlayTracks);
		
		int updatedSize = 0;
		// With a max of 2 and 5 tracks, isMyliving gives 2 rows; otherwise all 5 are shown.
		if (isMyliving) {
			updatedSize = Math.min(updatedMaxSize, updatedPlayTracks.size());	
		} else {
			updatedSize = updatedPlayTracks.size();
		}
		
		// Every previous row is detached here, so each rebuild starts from an empty layout.
		if (viewItems != null) {
			for (Iterator<WeakReference<PlayTrackItemView>> iter = viewItems.iterator(); iter.hasNext();) {
				PlayTrackItemView itemView = iter.next().get();
				if (itemView != null) {
					removeView(itemView);
					iter.remove();
				}
			}
			removeAllViews();
		}
		
		// The list starts empty, so each index below creates and adds a new row.
		viewItems = new ArrayList<WeakReference<PlayTrackItemView>>(updatedSize);
		for (int i = 0; i < updatedSize; i++) {
			if (i >= viewItems.size()) {
				PlayTrackItemView playTrackItemView = new PlayTrackItemView(getContext());
				viewItems.add(new WeakReference<PlayTrackItemView>(playTrackItemView));
				addView(playTrackItemView);
			}
			PlayTrackItemView itemView = viewItems.get(i).get();
			// A weakly held row that has already been collected is skipped.
			if (itemView == null) {
				continue;
			}
			
			PlayTrackContent updatePlayTrack = null;
			if (i < playTracks.size()) updatePlayTrack = playTracks.get(i);
			
			// A null entry hides its row and stops binding, so any later tracks get no rows.
			if (updatePlayTrack == null) {
				itemView.setVisibility(GONE);
				break;
			}
			else itemView.setVisibility(VISIBLE);

			UserContent userContent = null;
			// A missing map or key yields null, which the row shows as a blank user or track.
			if (userContents != null) userContent = userContents.get(updatePlayTrack.getUserId());
			
			TrackContent trackContent = null;
			if (trackContents != null) trackContent = trackContents.get(updatePlayTrack.getTrackId());

			itemView.setPlayTrack(updatePlayTrack, userContent, trackContent);
			
			// For 3 rows, only the row at index 2 loses its divider.
			if (i == updatedSize - 1) {
				itemView.hideDivider();
				lastDividerHideIndex = i;
			}
			
		}
		int i = 0;
		if (updatedSize < viewItems.size()) {
			for (Iterator<WeakReference<PlayTrackItemView>> iter = viewItems.iterator(); iter.hasNext();) {
				PlayTrackItemView itemView = viewItems.get(i).get();
				if (i >= updatedSize) {
					if (itemView != null) {
						removeView(itemView);
						viewItems.remove(i);
					}
				}
				i++;
			}
		}
		// Asks for a new layout pass after the child rows have changed.
		requestLayout();
	}
}
