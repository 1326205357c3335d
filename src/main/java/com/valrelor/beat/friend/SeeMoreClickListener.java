/*
 * Connects the see-more button to the header's track list: see-more appends the next page, and
 * close collapses the list back to its first page.
 */
package com.valrelor.beat.friend;

import com.valrelor.beat.widgets.SeeMoreButton;

final class SeeMoreClickListener
    implements SeeMoreButton.OnClickListener {

    private FriendsActivityHeaderView header;

    SeeMoreClickListener(FriendsActivityHeaderView header) {
        this.header = header;
    }

    @Override
    public final void onSeeMoreButtonClick() {
        this.header.btnSeeMore.setLoading(true);
        // Shows the loading state, then fetches limit (10) tracks starting at last, the count
        // already loaded, and appends the result.
        this.header.updateTrackList(this.header.last, this.header.limit, false);
    }

    @Override
    public final void onCloseButtonClick() {
        // Start 0 without refresh takes the first-page path, so at most init tracks stay; a count
        // of 2 also hides the close button.
        this.header.updateTrackList(0, 2, false);
    }
}
