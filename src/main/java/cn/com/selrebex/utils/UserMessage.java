package cn.com.selrebex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user and the values that the pages cache, kept in shared preferences.
 */
public class UserMessage {
    private final SharedPreferences user;
    private final SharedPreferences cache;

    public UserMessage(Context context) {
        user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        cache = context.getSharedPreferences("catch", Context.MODE_PRIVATE);
    }

    /** "username" and "password", each "" when nobody is logged in. */
    public Map<String, String> getPerferences() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", user.getString("username", ""));
        map.put("password", user.getString("password", ""));
        return map;
    }

    public void setPerferences(String username, String password) {
        user.edit().putString("username", username).putString("password", password).commit();
    }

    /** The value cached under key, or "" when there is none. */
    public String GetCatch(String key) {
        return cache.getString(key, "");
    }

    public void SetCatch(String key, String value) {
        cache.edit().putString(key, value).commit();
    }
}
