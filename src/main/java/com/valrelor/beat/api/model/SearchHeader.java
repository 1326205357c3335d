/*
 * Plain holder for a search section header: a type code, a title, a total result count and an
 * optional Intent to open.
 */
package com.valrelor.beat.api.model;

import android.content.Intent;

public final class SearchHeader {
    public int type;
    public String title;
    public int totalCount = 0;
    public Intent intent;

    /**
     * Leaves totalCount at 0 and intent null.
     */
    public SearchHeader(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public SearchHeader(int type, String title, int totalCount, int maxPreviewCapacity, Intent intent) {
        this.type = type;
        this.title = title;
        this.totalCount = totalCount;
        this.intent = intent;
    }
}
