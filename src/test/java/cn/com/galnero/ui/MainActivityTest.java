/*
 * Robolectric tests of the three-tab MainActivity. Each test resets the static refresh times,
 * starts the screen and runs the main looper. It then checks which URL each tab's web view last
 * loaded after page selections, refresh broadcasts and web view events. URLs are compared as whole
 * strings, so the AndroidVersion parameter must appear exactly once.
 */
package cn.com.galnero.ui;

import static cn.com.selrebex.AppTesting.client;
import static cn.com.selrebex.AppTesting.idle;
import static cn.com.selrebex.AppTesting.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.galnero.fragment.TabCatePagerFragment;
import cn.com.galnero.fragment.TabMePagerFragment;
import cn.com.selrebex.utils.HaoReNaoWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every expected URL below adds a page path and its query to this base.
     */
    private static final String PAGES = "http://www.webapp.example/static/newweb/app/";
    private static final String CATE = PAGES + "question/questionList.html?opennewwindow=false&AndroidVersion=1.0";
    private static final String ME = PAGES + "me/me.html?reloadonappear=true&opennewwindow=false&AndroidVersion=1.0";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void start() {
        // lastRefreshTime is static, so it carries over between tests unless it is reset before
        // the activity starts.
        TabCatePagerFragment.lastRefreshTime = 0;
        TabMePagerFragment.lastRefreshTime = 0;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = main.findViewById(R.id.vp_pager);
        // Runs queued main-looper work, so fragments attach and the home tab's first load happens
        // before any assertion.
        idle();
    }

    private HaoReNaoWebView web(int id) {
        return main.findViewById(id);
    }

    /**
     * Delivery is queued on the main looper, so each send idles before the test looks.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void homeTabLoadsDarenWithTheVersion() {
        assertEquals(PAGES + "daren/daren.html?AndroidVersion=1.0", lastUrl(web(R.id.web_tab_home_pager)));
    }

    @Test
    public void selectedPagesLoadWithTheVersionAppendedOnce() {
        // Page 1 is selected first because a refresh sent to a hidden tab loads nothing, as the
        // next test shows.
        pager.setCurrentItem(1);
        idle();
        send("TAB_CATE_REFRESH");
        assertEquals(CATE, lastUrl(web(R.id.web_tab_cate_pager)));
        // Selecting page 2 is enough, because onPageSelected sends TAB_ME_REFRESH itself.
        pager.setCurrentItem(2);
        idle();
        assertEquals(ME, lastUrl(web(R.id.web_tab_me_pager)));
    }

    @Test
    public void hiddenTabLoadsNothingOnItsRefresh() {
        send("TAB_CATE_REFRESH");
        assertNull(lastUrl(web(R.id.web_tab_cate_pager)));
    }

    @Test
    public void pageEventsEndRefreshesAndKeepTheirTime() {
        HaoReNaoWebView home = web(R.id.web_tab_home_pager);
        // Calls the client that SetupView installed, as if the page had finished loading.
        client(home).onPageFinished(home, lastUrl(home));
        idle();
        assertTrue("LOGIN_COMPLETE", TabCatePagerFragment.lastRefreshTime > 0);
        // The time is cleared and a refresh is started, so only the error that follows can set the
        // time again.
        TabCatePagerFragment.lastRefreshTime = 0;
        send("TAB_CATE_REFRESH");
        client(home).onReceivedError(home, -2, "offline", lastUrl(home));
        idle();
        assertTrue("NETWORK_FAIL", TabCatePagerFragment.lastRefreshTime > 0);
    }

    @Test
    public void loginLogoutAndOnMeRegistrationStartRefreshes() {
        HaoReNaoWebView home = web(R.id.web_tab_home_pager);
        for (String action : new String[]{"LOGIN_SUCCEED", "LOGIN_LOGOUT"}) {
            // Loading about:blank first means an equal URL afterwards can only come from a reload
            // caused by the action.
            home.loadUrl("about:blank");
            send(action);
            assertEquals(action, PAGES + "daren/daren.html?AndroidVersion=1.0", lastUrl(home));
        }
        // On the me tab, logout and registration both reload ME.
        pager.setCurrentItem(2);
        idle();
        HaoReNaoWebView me = web(R.id.web_tab_me_pager);
        for (String action : new String[]{"LOGIN_LOGOUT", "REGIST_SUCCESS"}) {
            me.loadUrl("about:blank");
            send(action);
            assertEquals(action, ME, lastUrl(me));
        }
    }
}
