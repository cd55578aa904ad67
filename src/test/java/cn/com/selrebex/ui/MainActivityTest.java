/*
 * Robolectric tests of the four-tab MainActivity, run against the stub server. They cover the
 * title bar, tab switching and page URLs, and how page events and JavaScript calls drive
 * refreshes, titles and the bottom bar. They also cover the update dialog, chat sign-in from the
 * message button, leaving on a second back press, and cleanup on destroy. Tests that need HTTP
 * answers use waitFor, which keeps running the main looper while other threads respond. RongIM's
 * current user and the cate fragment's static refresh time outlive activities, so both are cleared
 * before each test.
 */
package cn.com.selrebex.ui;

import static cn.com.selrebex.AppTesting.chrome;
import static cn.com.selrebex.AppTesting.client;
import static cn.com.selrebex.AppTesting.idle;
import static cn.com.selrebex.AppTesting.lastUrl;
import static cn.com.selrebex.AppTesting.page;
import static cn.com.selrebex.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.com.selrebex.fragment.TabCatePagerFragment;
import cn.com.selrebex.utils.HaoReNaoWebView;
import cn.com.selrebex.utils.UserMessage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected URLs add a path, cbonappear=true and version set to the version name, for example
     * home/home.html?cbonappear=true&version=1.0.
     */
    private static final String PAGES = "http://app.example/static/selrebex/app/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can drive the lifecycle after start: pause, resume and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void clearSharedState() {
        // Without this, static chat and refresh state would carry from one test into the next.
        RongIM.getInstance().setCurrentUserInfo(null);
        TabCatePagerFragment.lastRefreshTime = 0;
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    private HaoReNaoWebView web(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private void setVersion(String versionName) {
        // Changes the versionName that Utils.getVersionName reads for this package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    @Test
    public void mainScreenShowsTitleBarTabsAndHomePage() {
        start();
        assertEquals("我的学校", main.lefttext.getText().toString());
        // Four pages, but only three web tabs: the message page stays an empty view.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.vp_pager)).getAdapter().getCount());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_tab_home)).isChecked());
        assertEquals(PAGES + "home/home.html?cbonappear=true&version=1.0", lastUrl(web(R.id.web_tab_home_pager)));
        // Hidden tabs have no URL yet, because they load only when shown.
        assertNull("hidden tabs load nothing", lastUrl(web(R.id.web_tab_cate_pager)));
    }

    @Test
    public void oldVersionIsOfferedTheUpdateAndLatestIsNot() throws Exception {
        start();
        // The first activity runs at the normal version and the second at 0.9, so a count of one
        // dialog shows that only the old version asked.
        setVersion("0.9");
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // A short extra wait lets a late second dialog arrive and be counted if one is coming.
        Thread.sleep(300);
        idle();
        assertEquals("only the old version asks", 1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens the store page for the app's package id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(old).getNextStartedActivity();
        assertEquals("market://details?id=cn.com.selrebex.ui", market.getDataString());
    }

    @Test
    public void tabButtonsSwitchPagesAndLoadEachWithTheVersionOnce() {
        start();
        ViewPager pager = main.findViewById(R.id.vp_pager);
        click(R.id.rb_tab_cate);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(((RadioButton) main.findViewById(R.id.rb_tab_home)).isChecked());
        // The side texts of the title bar hide when the home tab is left.
        assertEquals(View.INVISIBLE, main.lefttext.getVisibility());
        assertEquals(View.INVISIBLE, main.righttext.getVisibility());
        // The URL is checked only after a second click on the already checked tab, and that click
        // must not append the version again.
        click(R.id.rb_tab_cate);
        assertEquals(PAGES + "review/review.html?cbonappear=true&version=1.0", lastUrl(web(R.id.web_tab_cate_pager)));
        click(R.id.rb_tab_me);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(PAGES + "me/me.html?cbonappear=true&version=1.0", lastUrl(web(R.id.web_tab_me_pager)));
        click(R.id.rb_tab_home);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(PAGES + "home/home.html?cbonappear=true&version=1.0", lastUrl(web(R.id.web_tab_home_pager)));
        // The me tab's selection was announced by broadcast, like the other tabs'.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "TAB_ME_REFRESH".equals(i.getAction())));
    }

    @Test
    public void cateAndMePutTheirTitlesOnTheBar() {
        start();
        for (int id : new int[]{R.id.web_tab_cate_pager, R.id.web_tab_me_pager}) {
            click(id == R.id.web_tab_cate_pager ? R.id.rb_tab_cate : R.id.rb_tab_me);
            HaoReNaoWebView tab = web(id);
            // Each title includes the view id, so the two tabs' titles can be told apart.
            chrome(tab).onReceivedTitle(tab, "标题" + id);
            assertEquals("标题" + id, main.titletext.getText().toString());
        }
    }

    @Test
    public void homeTitleShowsTheTextsAndTheRoleNamesTheRightOne() throws Exception {
        start();
        HaoReNaoWebView home = web(R.id.web_tab_home_pager);
        // A home title other than 主页 leaves the side texts hidden.
        chrome(home).onReceivedTitle(home, "通知");
        assertEquals(View.INVISIBLE, main.lefttext.getVisibility());
        chrome(home).onReceivedTitle(home, "主页");
        assertEquals("主页", main.titletext.getText().toString());
        assertEquals(View.VISIBLE, main.righttext.getVisibility());
        // With a partner cached, each login ends, once the server answers, with the right text
        // naming that user's role: 我的孩子 for the first user, 我的班级 for the second.
        page(home).setCatch("current_partner", "{\"partner_id\":\"101\"}");
        page(home).login("lihua", "lihua2024");
        waitFor(() -> "我的孩子".contentEquals(main.righttext.getText()));
        page(home).login("wangfang", "wf-8812");
        waitFor(() -> "我的班级".contentEquals(main.righttext.getText()));
    }

    @Test
    public void titleBarTextsMakeTheHomePageJump() {
        start();
        HaoReNaoWebView home = web(R.id.web_tab_home_pager);
        // Taps run home_jump on the home page with school, children or class, chosen by the text
        // the side view shows.
        click(R.id.left_text);
        assertEquals("javascript:home_jump('school')", lastUrl(home));
        main.righttext.setText("我的孩子");
        click(R.id.right_text);
        assertEquals("javascript:home_jump('children')", lastUrl(home));
        main.righttext.setText("我的班级");
        click(R.id.right_text);
        assertEquals("javascript:home_jump('class')", lastUrl(home));
    }

    @Test
    public void pageEventsEndAndStartTheRefreshes() {
        start();
        HaoReNaoWebView home = web(R.id.web_tab_home_pager);
        String url = lastUrl(home);
        // This is the client SetupView installed, so the error goes out as NETWORK_FAIL.
        client(home).onReceivedError(home, -2, "offline", url);
        idle();
        assertTrue("NETWORK_FAIL ends a refresh and keeps its time", TabCatePagerFragment.lastRefreshTime > 0);
        // The page appears again after pause and resume, and the home URL's cbonappear=true makes
        // it call reload_callback().
        controller.pause().resume();
        assertEquals("javascript:reload_callback()", lastUrl(home));
        // A login reloads the home tab's original URL.
        page(home).login("lihua", "lihua2024");
        idle();
        assertEquals(url, lastUrl(home));
        // Reset, so the next assertion proves that onPageFinished alone sets the time again.
        TabCatePagerFragment.lastRefreshTime = 0;
        client(home).onPageFinished(home, url);
        idle();
        assertTrue("LOGIN_COMPLETE ends a refresh and keeps its time", TabCatePagerFragment.lastRefreshTime > 0);
    }

    /** The page's event starts a refresh, so the tab loads its page again. */
    private static void assertReloadsOn(HaoReNaoWebView tab, Runnable event) {
        String url = lastUrl(tab);
        // The blank load in between means an equal URL can only come from a reload caused by the
        // event.
        tab.loadUrl("about:blank");
        event.run();
        idle();
        assertEquals(url, lastUrl(tab));
    }

    @Test
    public void logoutRefreshesTheShownTabAndRegistrationTheMeTab() {
        start();
        HaoReNaoWebView home = web(R.id.web_tab_home_pager);
        assertReloadsOn(home, () -> page(home).logout());
        click(R.id.rb_tab_me);
        HaoReNaoWebView me = web(R.id.web_tab_me_pager);
        // On the me tab, logout and registration each reload me.html.
        assertReloadsOn(me, () -> page(me).logout());
        assertReloadsOn(me, () -> page(me).registSuccess());
    }

    @Test
    public void homeTakesTheNavTitleAndTheReplacedUrl() {
        start();
        HaoReNaoWebView home = web(R.id.web_tab_home_pager);
        chrome(home).onReceivedTitle(home, "主页");
        // While home is shown, the nav title replaces the page title on the bar.
        page(home).setNavTitle("实验小学");
        idle();
        assertEquals("实验小学", main.titletext.getText().toString());
        // The replaced URL takes effect on the next home tab click, with the version appended.
        page(home).replaceHomeUrl(PAGES + "home/school.html?cbonappear=true");
        idle();
        click(R.id.rb_tab_home);
        assertEquals(PAGES + "home/school.html?cbonappear=true&version=1.0", lastUrl(home));
    }

    @Test
    public void pageOpensAndClosesTheBottomBar() {
        start();
        HaoReNaoWebView home = web(R.id.web_tab_home_pager);
        page(home).closeBottomBar();
        idle();
        // rg_menu is the bottom bar, and closing it makes it GONE, which frees its space.
        assertEquals(View.GONE, main.findViewById(R.id.rg_menu).getVisibility());
        page(home).openBottomBar();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rg_menu).getVisibility());
    }

    @Test
    public void messageTabStoresTheUserForChatAndOpensConversations() throws Exception {
        // The login must be stored before start, because the message button signs this user in for
        // chat.
        new UserMessage(app).setPerferences("lihua", "lihua2024");
        start();
        // The message button starts the conversation list instead of showing its page.
        click(R.id.rb_tab_message);
        assertEquals(ConversationListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The name and picture that the server holds for the user become RongIM's current user.
        waitFor(() -> RongIM.getInstance().getCurrentUserInfo() != null);
        UserInfo user = RongIM.getInstance().getCurrentUserInfo();
        assertEquals("lihua", user.getUserId());
        assertEquals("李华", user.getName());
        assertEquals("http://app.example/static/selrebex/thumb/lihua.png", user.getPortraitUri().toString());
    }

    @Test
    public void messageTabToastsWhenTheServerRefusesTheUser() throws Exception {
        // A user the stub server refuses leaves no chat user and shows the network toast.
        new UserMessage(app).setPerferences("nobody", "x");
        start();
        click(R.id.rb_tab_message);
        waitFor(() -> "获取用户信息失败，请查看网络连接".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(RongIM.getInstance().getCurrentUserInfo());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        // Both screens follow the same double-back rule, so the same checks run on each.
        for (Class<? extends Activity> screen : List.of(MainActivity.class, PartnerActivity.class)) {
            // Kill records persist, so clearing them lets each screen's first press be checked
            // from a clean record.
            ShadowProcess.clearKilledProcesses();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // The first press only shows a toast, and the second, well within two seconds, kills
            // the process.
            activity.onBackPressed();
            assertEquals("真的要走了吗？", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            activity.onBackPressed();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }
    }

    @Test
    public void leavingDisconnectsChatAndUnregisters() {
        start();
        RongIM.getInstance().setCurrentUserInfo(new UserInfo("lihua", "李华", null));
        // A full teardown must clear RongIM's user and unregister every receiver whose class is
        // nested in MainActivity.
        controller.pause().stop().destroy();
        assertNull(RongIM.getInstance().getCurrentUserInfo());
        assertTrue("its receiver is let go", shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getBroadcastReceiver().getClass().getEnclosingClass() == MainActivity.class));
    }
}
