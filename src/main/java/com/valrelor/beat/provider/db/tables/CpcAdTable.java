/*
 * Declares the cpc_ads table: one row per ad, with a local autoincrement key beside the ad's own
 * text id. Each row holds the ad's stream type, name and description, cover, landing and icon
 * URLs, landing title, placement id, a next_candidate_ad integer and a message. The class holds
 * only the table name, the column list and the create SQL.
 */
package com.valrelor.beat.provider.db.tables;

import android.provider.BaseColumns;

public final class CpcAdTable extends Table {
    /**
     * The name is package-private, so classes outside the tables package must use getTableName.
     */
    static final String TABLE_NAME = "cpc_ads";

    /**
     * Same order as the CREATE statement. getColumnNames returns this array itself, so a change
     * made by one caller is seen by every later caller.
     */
    private static String[] columns = new String[] {
        BaseColumns._ID,
        "id",
        "stream_type",
        "radio_ad_id",
        "name",
        "description",
        "cover_url",
        "landing_url",
        "landing_title",
        "icon_url",
        "fb_placement_id",
        "next_candidate_ad",
        "ad_message"
    };

    public static CpcAdTable i() {
        return getInstance();
    }

    public static CpcAdTable getInstance() {
        return new CpcAdTable();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static String[] getColumnNames() {
        return columns;
    }

    @Override
    public String getCreateSql() {
        // A plain CREATE TABLE without IF NOT EXISTS, so running it on a file that already has
        // cpc_ads fails.
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(getTableName())
          .append("(")
          .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
          .append("id").append(" TEXT, ")
          .append("stream_type").append(" TEXT, ")
          .append("radio_ad_id").append(" TEXT, ")
          .append("name").append(" TEXT, ")
          .append("description").append(" TEXT, ")
          .append("cover_url").append(" TEXT, ")
          .append("landing_url").append(" TEXT, ")
          .append("landing_title").append(" TEXT, ")
          .append("icon_url").append(" TEXT, ")
          .append("fb_placement_id").append(" TEXT, ")
          .append("next_candidate_ad").append(" INTEGER, ")
          .append("ad_message").append(" TEXT")
          .append(" ); ");
        return sb.toString();
    }
}
