/*
 * Owns the single SQLite helper for the app's database file. On first open it creates every table,
 * and on each version change it hands the change to every table's own upgrade step. Callers reach
 * it through getInstance, which builds the helper lazily from the application object, and the
 * table classes then ask it for readable or writable handles. Schema work lives in the table
 * classes: onCreate calls createTable on each one, while upgrades and downgrades share one routine
 * that calls upgradeTable on each. dropAll deletes the file, so the next getInstance starts from
 * an empty schema.
 */
package com.valrelor.beat.provider.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.provider.db.tables.AdLogTable;
import com.valrelor.beat.provider.db.tables.AlarmTable;
import com.valrelor.beat.provider.db.tables.AlbumTable;
import com.valrelor.beat.provider.db.tables.AppEventLogTable;
import com.valrelor.beat.provider.db.tables.ArtistTable;
import com.valrelor.beat.provider.db.tables.CommentTable;
import com.valrelor.beat.provider.db.tables.ContinuousLogTable;
import com.valrelor.beat.provider.db.tables.CpcAdTable;
import com.valrelor.beat.provider.db.tables.FeedTable;
import com.valrelor.beat.provider.db.tables.MixTable;
import com.valrelor.beat.provider.db.tables.MixTrackTable;
import com.valrelor.beat.provider.db.tables.PlayHistoryTable;
import com.valrelor.beat.provider.db.tables.PlayTrackTable;
import com.valrelor.beat.provider.db.tables.ReviewTable;
import com.valrelor.beat.provider.db.tables.TrackTable;
import com.valrelor.beat.provider.db.tables.UserTable;

public final class BeatDatabase extends SQLiteOpenHelper {
    /**
     * Shared helper. It is null until the first getInstance call and becomes null again after
     * dropAll.
     */
    private static BeatDatabase instance = null;

    /**
     * Synchronized so that two threads opening the database at the same moment cannot build two
     * helpers over the same file.
     */
    public static synchronized BeatDatabase getInstance() {
        if (instance == null) {
            instance = new BeatDatabase(BeatApp.getInstance());
        }
        return instance;
    }

    private BeatDatabase(Context context) {
        // Version 74 is stored in the file. When the stored number differs, SQLiteOpenHelper calls
        // onUpgrade or onDowngrade on the next open. A null factory means the default cursor type
        // is used.
        super(context, "beat.db", null, 74);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        AlbumTable.getInstance().createTable(db);
        ArtistTable.getInstance().createTable(db);
        CommentTable.getInstance().createTable(db);
        FeedTable.getInstance().createTable(db);
        MixTable.getInstance().createTable(db);
        MixTrackTable.getInstance().createTable(db);
        PlayHistoryTable.getInstance().createTable(db);
        PlayTrackTable.getInstance().createTable(db);
        ReviewTable.getInstance().createTable(db);
        TrackTable.getInstance().createTable(db);
        UserTable.getInstance().createTable(db);
        CpcAdTable.getInstance().createTable(db);
        AlarmTable.getInstance().createTable(db);
        ContinuousLogTable.getInstance().createTable(db);
        AdLogTable.getInstance().createTable(db);
        AppEventLogTable.getInstance().createTable(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new version numbers are passed through unchanged. What happens for a given
        // pair is up to each table's upgradeTable.
        createTables(db, oldVersion, newVersion);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db, oldVersion, newVersion);
    }

    /**
     * Calls each table in turn with the same version pair. The order differs from onCreate, so no
     * table here may rely on another being upgraded first.
     */
    private void createTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        AlbumTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        ArtistTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        MixTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        MixTrackTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        PlayHistoryTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        PlayTrackTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        ReviewTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        TrackTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        UserTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        FeedTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        CommentTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        CpcAdTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        AlarmTable.getInstance().upgradeTable(db, oldVersion, newVersion);

        ContinuousLogTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        AdLogTable.getInstance().upgradeTable(db, oldVersion, newVersion);
        AppEventLogTable.getInstance().upgradeTable(db, oldVersion, newVersion);
    }

    /**
     * Closes the helper, deletes the file and forgets the helper. The next getInstance then builds
     * a new helper, and onCreate recreates every table.
     */
    public final synchronized void dropAll() {
        Log.w("BeatDatabase", "Drop all databases!");
        close();
        BeatApp.getInstance().deleteDatabase("beat.db");
        instance = null;
    }
}
