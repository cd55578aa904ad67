package cn.com.selrebex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import io.rong.imlib.model.UserInfo;

public class Utils {

    /** The versionName of this app's manifest. */
    public static String getVersionName(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /** Stores a chat user, replacing the row of the same username. Returns the row id, or -1. */
    public static long insert(SQLiteDatabase db, String username, String nickname, String thumb) {
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("nickname", nickname);
        values.put("thumb", thumb);
        return db.insertWithOnConflict("userinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored chat user, or null. */
    public static UserInfo query(SQLiteDatabase db, String username) {
        Cursor cursor = db.query("userinfo", new String[]{"nickname", "thumb"}, "username = ?",
                new String[]{username}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new UserInfo(username, cursor.getString(0), Uri.parse(cursor.getString(1)));
        } finally {
            cursor.close();
        }
    }
}
