/*
 * Opens selrebex.db at schema version 1 and, on first open, creates its one userinfo table, keyed
 * by username.
 */
package cn.com.selrebex.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database. It holds the chat users' names and pictures.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context) {
        super(context, "selrebex.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE userinfo (username TEXT PRIMARY KEY, nickname TEXT, thumb TEXT)");
    }

    /**
     * With the version fixed at 1 this never runs, so a raised version would keep the old table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
