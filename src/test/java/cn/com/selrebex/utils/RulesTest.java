/*
 * Checks two stored-data rules. Logging in and out through the page changes the saved user and
 * broadcasts events in a fixed order. Inserting a user already in the userinfo table replaces that
 * user's row.
 */
package cn.com.selrebex.utils;

import static cn.com.selrebex.AppTesting.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import io.rong.imlib.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginAndLogoutThroughThePageChangeTheStoredUser() {
        HaoReNaoWebView webView = new HaoReNaoWebView(app);
        webView.SetupView("http://app.example/static/selrebex/app/login/login.html", webView);
        page(webView).login("lihua", "lihua2024");
        // A new UserMessage is built for each check, so what is read comes from storage.
        Map<String, String> user = new UserMessage(app).getPerferences();
        assertEquals("lihua", user.get("username"));
        assertEquals("lihua2024", user.get("password"));
        page(webView).logout();
        user = new UserMessage(app).getPerferences();
        // Logout is expected to leave empty strings, not missing keys.
        assertEquals("", user.get("username"));
        assertEquals("", user.get("password"));
        List<String> sent = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
        // Login is expected to send two events and logout one, in this order.
        assertEquals(List.of("LOGIN_SUCCEED", "LOGIN_WEB_SUCCEED", "LOGIN_LOGOUT"), sent);
    }

    @Test
    public void aSecondInsertOfOneUserReplacesIt() {
        SQLiteDatabase db = new DBOpenHelper(app).getWritableDatabase();
        Utils.insert(db, "lihua", "李华", "http://app.example/a.png");
        Utils.insert(db, "lihua", "李华妈妈", "http://app.example/b.png");
        // One row after two inserts with the same user id shows that the second insert replaced
        // the first.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "userinfo"));
        UserInfo user = Utils.query(db, "lihua");
        assertEquals("李华妈妈", user.getName());
        assertEquals("http://app.example/b.png", user.getPortraitUri().toString());
        // An unknown id gives null, not an empty user.
        assertNull(Utils.query(db, "nobody"));
    }
}
