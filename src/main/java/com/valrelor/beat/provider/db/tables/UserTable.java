/*
 * Stores users in a local SQLite table and tracks which one row is the current user, keeping that
 * row in a static in-memory cache. Reads go through the cache first (getCurrentUser) or query the
 * table directly and turn cursor rows into UserContent objects. Writes go through updateOrAdd,
 * which chooses between update and create by looking the user up by user_id. Both writes run in
 * one transaction and skip users whose follow fields are zero. When the written user is the
 * current user, they clear the old flag, mark the new row and refresh the shared cache only after
 * the transaction is marked successful.
 */
package com.valrelor.beat.provider.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrelor.beat.provider.contents.UserContent;

import java.util.ArrayList;
import java.util.List;

public final class UserTable extends Table {
    private UserTable() {
    }

    public static UserTable i() {
        return getInstance();
    }

    /**
     * Every call builds a new UserTable, so instances share no state except the static
     * currentUserCache.
     */
    public static synchronized UserTable getInstance() {
        return new UserTable();
    }

    @Override
    public String getTableName() {
        return "users";
    }

    @Override
    public String getCreateSql() {
        return "CREATE TABLE users(user_id TEXT PRIMARY KEY , user_encoded_id TEXT, name TEXT, email TEXT NOT NULL UNIQUE, followees_number INTEGER, followers_number INTEGER,picture_url TEXT, blurred_picture_url TEXT, dominant_color TEXT, description TEXT, gender TEXT, birth_date DATETIME, is_current_user BOOLEAN, followed_by_me INTEGER, followed_by_me_at DATETIME, follow_me INTEGER, follow_me_at DATETIME, created_at DATETIME, hide_followee BOOLEAN, hide_follower BOOLEAN, invitation_code TEXT, invitation_host_id TEXT, invitation_code_applicable BOOLEAN, country_code TEXT, parental_advisory BOOLEAN ); CREATE UNIQUE INDEX idx_users_user_id ON users(user_id);CREATE UNIQUE INDEX idx_users_email on users(email);";
    }

    /**
     * Projection used by every query here, so each UserContent is built from the same column set.
     */
    private static final String COLUMNS[] = new String[] {
        "user_id",
        "user_encoded_id",
        "name",
        "email",
        "followees_number",
        "followers_number",
        "picture_url",
        "blurred_picture_url",
        "dominant_color",
        "description",
        "gender",
        "birth_date",
        "is_current_user",
        "followed_by_me",
        "followed_by_me_at",
        "follow_me",
        "follow_me_at",
        "created_at",
        "hide_followee",
        "hide_follower",
        "invitation_code",
        "invitation_host_id",
        "invitation_code_applicable",
        "country_code",
        "parental_advisory",
    };

    /**
     * Static, so the current user cached by one UserTable instance is seen by all of them.
     */
    private static CurrentUserCache currentUserCache = new CurrentUserCache();

    public final UserContent getCurrentUser() {
        // A cache miss falls through to the table; if no row has is_current_user = 1, null is
        // returned and the cache stays empty, so the next call queries again.
        UserContent currentUser = currentUserCache.get();
        if (currentUser == null) {
            Cursor c = null;
            try {
                c = getDB(false).query(getTableName(), COLUMNS, "is_current_user= 1", null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    currentUser = currentUserCache.set(new UserContent(c));
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return currentUser;
    }

    public final void clearCurrentUser() {
        // Clears the flag on every row, not just one, then drops the cached user so getCurrentUser
        // re-reads the table.
        getDB(true).execSQL("UPDATE " + getTableName() + " SET is_current_user = 0");
        currentUserCache.expire();
    }

    public final UserContent findByUserId(String userId) {
        Cursor c = null;
        try {
            c = getDB(false).query(getTableName(), COLUMNS, "user_id = ?", new String[]{userId}, null, null, null);
            if (c != null && c.moveToFirst())
                return new UserContent(c);
            else
                return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public final UserContent findFollowingByName(String name) {
        UserContent user = null;
        Cursor c = null;
        try {
            // Limit "1" with ascending followed_by_me_at returns the earliest-followed user when
            // several followed users share the same name.
            c = getDB(false).query(getTableName(), COLUMNS, "followed_by_me = 2 AND name = ?", new String[]{name}, null, null, "followed_by_me_at ASC", "1");
            if (c.moveToFirst()) {
                user = new UserContent(c);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return user;
    }

    public final List<UserContent> findFollowings() {
        Cursor c = null;
        try {
            // Newest follow first, the opposite order to findFollowingByName.
            c = getDB(false).query(getTableName(), COLUMNS, "followed_by_me = 2", null, null, null, "followed_by_me_at DESC");
            return cursorToUserList(c);
        } finally {
            if (c != null)
                c.close();
        }
    }

    private static List<UserContent> cursorToUserList(Cursor c) {
        // Sized from getCount() up front; an empty cursor fails moveToFirst and yields an empty
        // list.
        List<UserContent> users = new ArrayList<UserContent>(c.getCount());
        if (c.moveToFirst()) {
            do {
                users.add(new UserContent(c));
            } while (c.moveToNext());
        }
        return users;
    }

    public final UserContent updateOrAdd(UserContent user, boolean isCurrentUser) {
        // Example: if user_id "u1" is already stored, the stored copy is merged with the incoming
        // values via update() and written back; otherwise the incoming object is inserted as is.
        UserContent uc = findByUserId(user.getUserId());
        if (uc != null) {
            uc.update(user);
            uc = update(uc, isCurrentUser, null);
        } else {
            uc = create(user, isCurrentUser, null);
        }
        return uc;
    }

    private UserContent create(UserContent uc, boolean currentUser, SQLiteDatabase db) {
        // 팔로잉 상태가 아닌 유저는 저장 하지 않는다
        if (uc.getFollowedByMe() == 0 || uc.getFollowMe() == 0) {
            Log.w("UserTable", "데이터가 완전하지 않아 로컬 DB에 저장하지 않았습니다.");
        } else {
            SQLiteDatabase db1 = getDB(true);
            db1.beginTransaction();
            try {
                if (currentUser) {
                    clearCurrentUser(); // 기존에 존재하는 current user 를 clear
                    ContentValues cv = new ContentValues();
                    cv.put("is_current_user", false);
                    db1.update(getTableName(), cv, "is_current_user = 1", null);
                    // Set before getContentValues() is read, so the inserted values carry the
                    // current-user mark.
                    uc.setIsCurrentUser(true);
                }
                long rowId = db1.insert(getTableName(), null, uc.getContentValues());
                // Throwing skips setTransactionSuccessful, so endTransaction rolls back the flag
                // reset as well as the failed insert.
                if (rowId == -1)
                    throw new IllegalArgumentException("rowId == -1");

                db1.setTransactionSuccessful();
                // The cache is updated only after the transaction is marked successful, so a
                // failed insert never leaves a cached current user that the table lacks.
                if (currentUser)
                    currentUserCache.set(uc);
            } finally {
                if (db1.inTransaction())
                    db1.endTransaction();
            }
        }
        return uc;
    }

    private UserContent update(UserContent uc, boolean currentUser, SQLiteDatabase db) {
        // 팔로잉 상태가 아닌 유저는 저장 하지 않는다
        if (uc.getFollowedByMe() == 0 || uc.getFollowMe() == 0) {
            Log.w("UserTable", "데이터가 완전하지 않아 로컬 DB에 저장하지 않았습니다.");
        } else {
            SQLiteDatabase db2 = getDB(true);
            db2.beginTransaction();
            try {
                if (currentUser) {
                    clearCurrentUser(); // 기존에 존재하는 current user 를 clear
                    ContentValues cv = new ContentValues();
                    cv.put("is_current_user", false);
                    db2.update(getTableName(), cv, "is_current_user = 1", null);
                    uc.setIsCurrentUser(true);
                }
                int affected = db2.update(getTableName(), uc.getContentValues(), "user_id = ?", new String[]{uc.getUserId()});
                // user_id is the primary key, so any count other than one means the row vanished;
                // the throw rolls back the whole transaction, including the cleared current-user
                // flags.
                if (affected != 1)
                    throw new IllegalStateException("affected rows != 1");

                db2.setTransactionSuccessful();
                if (currentUser)
                    currentUserCache.set(uc);
            } finally {
                if (db2.inTransaction())
                    db2.endTransaction();
            }
        }
        return uc;
    }

    public final List<UserContent> searchFollowings(String keyword) {
        // Example: "jo" becomes "%jo%", matching any name or description containing "jo"; SQLite
        // LIKE ignores case for ASCII letters.
        keyword = "%" + keyword + "%";
        Cursor c = null;
        try {
            // The filter covers only name and description, so any stored user can match, whatever
            // its followed_by_me value.
            c = getDB(false).query(getTableName(), COLUMNS, "name LIKE ? OR description LIKE ?", new String[]{keyword, keyword}, null, null, "followed_by_me_at ASC");
            return cursorToUserList(c);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Holds the single current user; all three methods synchronize on the one instance so reads
     * and writes from different threads do not interleave.
     */
    static final class CurrentUserCache {
        private UserContent cache = null;

        public synchronized UserContent get() {
            return cache;
        }

        public synchronized UserContent set(UserContent currentUser) {
            cache = currentUser;
            return cache;
        }

        /**
         * Returns the user that was cached before clearing it, or null if the cache was already
         * empty.
         */
        public synchronized UserContent expire() {
            UserContent u = cache;
            cache = null;
            return u;
        }
    }
}
