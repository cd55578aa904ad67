/*
 * Drives the app's screens under Robolectric. Most tests build a screen, take its HaoReNaoWebView
 * by id and call that view's client or chrome callbacks directly in place of a real page. They
 * then assert on views, started intents, toasts and broadcasts. Upload tests start the home screen
 * first, because results are loaded back into its page. They also point the stubs' UploadManager
 * at a folder of the test's own.
 */
package cn.com.selrebex.ui;

import static cn.com.selrebex.AppTesting.chrome;
import static cn.com.selrebex.AppTesting.client;
import static cn.com.selrebex.AppTesting.idle;
import static cn.com.selrebex.AppTesting.lastUrl;
import static cn.com.selrebex.AppTesting.page;
import static cn.com.selrebex.AppTesting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cn.com.selrebex.app.MyApp;
import cn.com.selrebex.utils.HaoReNaoWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String PAGES = "http://app.example/static/selrebex/app/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh folder that is deleted afterwards, so one upload test never sees
     * another's bucket.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup() runs create, start, resume and visible. The home web view it hands back is where
     * upload results are loaded.
     */
    private HaoReNaoWebView startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main.findViewById(R.id.web_tab_home_pager);
    }

    /** BACK as a device's web view hands it on: to the key listener set on the view. */
    private static void pressBack(View view) {
        // View has no public getter for its key listener, so the listener is read by reflection
        // from the private mListenerInfo holder.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        // Only a key-down BACK is sent, so the screens are expected to act on the down event.
        listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linkWithOpenNewWindowOpensWebActivity() {
        HaoReNaoWebView home = startMain();
        // false lets the web view load the link itself; true, as for the opennewwindow link next,
        // means the app handled it.
        assertFalse("other links stay in place", client(home).shouldOverrideUrlLoading(home, PAGES + "home/news.html"));
        String link = PAGES + "crm/crm.html?opennewwindow=true&cbonappear=true";
        assertTrue(client(home).shouldOverrideUrlLoading(home, link));
        assertSame(home, MyApp.parentWebView);
        // Robolectric records started activities instead of launching them, so WebActivity is
        // built by hand from the recorded intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle();
        HaoReNaoWebView page = web.findViewById(R.id.web_haorenao);
        assertEquals(link, lastUrl(page));
        assertTrue(page.is_reloadonappear);
        chrome(page).onReceivedTitle(page, "客户关系管理");
        assertEquals(View.VISIBLE, web.findViewById(R.id.right_btn).getVisibility());
        web.findViewById(R.id.right_btn).performClick();
        assertEquals("javascript:student_manager()", lastUrl(page));
        // A second title is expected to keep the first one shown and to hide the right button.
        chrome(page).onReceivedTitle(page, "学生详情");
        assertEquals("客户关系管理", ((TextView) web.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.INVISIBLE, web.findViewById(R.id.right_btn).getVisibility());
        pressBack(page);
        assertTrue(web.isFinishing());
    }

    @Test
    public void webActivityFollowsItsPageAndClosesByItsLeftButton() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("opennewwindow", PAGES + "video/video.html");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle();
        HaoReNaoWebView page = web.findViewById(R.id.web_haorenao);
        // This is an array because a lambda may capture only effectively final locals; it records
        // that the hide callback ran.
        boolean[] hidden = {false};
        View player = new View(web);
        chrome(page).onShowCustomView(player, () -> hidden[0] = true);
        assertEquals(View.GONE, web.findViewById(R.id.action_title).getVisibility());
        assertSame(player, ((ViewGroup) web.findViewById(R.id.video)).getChildAt(0));
        chrome(page).onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.video).getVisibility());
        chrome(page).onShowCustomView(player, () -> { });
        // Showing the same player again must not add it twice.
        assertEquals("the player shows again, alone", 1, ((ViewGroup) web.findViewById(R.id.video)).getChildCount());
        // A URL given as a title is expected to give way to the title that the page sets itself.
        chrome(page).onReceivedTitle(page, "http://edu.webapp.example/static/album.html");
        page(page).setNavTitle("班级相册");
        idle();
        assertEquals("班级相册", ((TextView) web.findViewById(R.id.title_text)).getText().toString());
        // The page is moved off its start URL, so the next assertion shows that logging in reloads
        // that URL.
        page.loadUrl("about:blank");
        page(page).login("lihua", "lihua2024");
        idle();
        assertEquals(PAGES + "video/video.html", lastUrl(page));
        web.findViewById(R.id.left_relative).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void writeSomethingWalksThePageHistoryBeforeClosing() {
        String url = PAGES + "write/write.html";
        Intent intent = new Intent(app, WriteSomethingActivity.class).putExtra("opennewwindow", url);
        WriteSomethingActivity write = Robolectric.buildActivity(WriteSomethingActivity.class, intent).setup().get();
        HaoReNaoWebView page = write.findViewById(R.id.write_something_web);
        assertEquals(url, lastUrl(page));
        chrome(page).onReceivedTitle(page, "写点什么");
        chrome(page).onReceivedTitle(page, "选择图片");
        assertEquals("写点什么", ((TextView) write.findViewById(R.id.title_text)).getText().toString());
        // Two entries make exactly one step back possible, so the first BACK goes back and only
        // the second closes the screen.
        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).pushEntryToHistory(url + "#photos");
        pressBack(page);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue("the page shown now runs", shadowOf(page).wasOnResumeCalled());
        assertFalse(write.isFinishing());
        pressBack(page);
        assertTrue(write.isFinishing());
    }

    private Intent upload(File voice, String password) {
        // The stubs' UploadManager copies into the folder named by qiniu.bucket, so the test can
        // read the stored file back or see that none was written.
        System.setProperty("qiniu.bucket", new File(folder.getRoot(), "bucket").getPath());
        return new Intent(app, UploadVoiceActivity.class).putExtra("voicepath", voice.getPath())
                .putExtra("username", "lihua").putExtra("password", password);
    }

    @Test
    public void voiceIsUploadedUnderTheServersKeyAndHandedToThePage() throws Exception {
        HaoReNaoWebView home = startMain();
        File voice = folder.newFile("voice.3gp");
        // The last byte is non-zero. The stubs' UploadManager writes nine steps of 5000/10+1 = 501
        // bytes and a last one of 491, so a lost or zeroed final step would not match.
        byte[] sound = new byte[5000];
        sound[4999] = 7;
        Files.write(voice.toPath(), sound);
        Activity activity = Robolectric.buildActivity(UploadVoiceActivity.class, upload(voice, "lihua2024")).setup().get();
        waitFor(() -> lastUrl(home).startsWith("javascript:upload_file_cb("));
        // Keeps only the quoted key, so javascript:upload_file_cb('abc.3gp') gives abc.3gp.
        String key = lastUrl(home).replaceAll(".*\\('(.*)'\\)", "$1");
        assertTrue(key.endsWith(".3gp"));
        assertArrayEquals(sound, Files.readAllBytes(new File(folder.getRoot(), "bucket/" + key).toPath()));
        // The last progress report covers 5000 of 5000 bytes, a share of 1.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tvprogress)).getText().toString());
        assertTrue(ShadowToast.showedToast("上传成功"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedTokenToastsAndUploadsNothing() throws Exception {
        startMain();
        Activity activity = Robolectric.buildActivity(UploadVoiceActivity.class,
                upload(folder.newFile("voice.3gp"), "wrong")).setup().get();
        waitFor(() -> "获取失败，请查看网络连接".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // The stubs' UploadManager makes the bucket folder only after checking for a non-empty
        // token, so a missing folder shows that no upload got as far as writing.
        assertFalse(new File(folder.getRoot(), "bucket").exists());
    }

    @Test
    public void cancelStopsTheUploadAndTellsThePage() throws Exception {
        HaoReNaoWebView home = startMain();
        // Only create() runs, so cancel is clicked before the screen is started or resumed.
        Activity activity = Robolectric.buildActivity(UploadVoiceActivity.class,
                upload(folder.newFile("voice.3gp"), "lihua2024")).create().get();
        activity.findViewById(R.id.bt_cancel).performClick();
        assertEquals("已取消上传", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Cancelling is expected to reach the home page as upload_file_error_cb, followed by a
        // failure toast.
        waitFor(() -> "javascript:upload_file_error_cb()".equals(lastUrl(home)));
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        File bucket = new File(folder.getRoot(), "bucket");
        // The upload checks the cancel signal before each write and deletes its partial file on
        // failure, so the bucket is either absent or empty.
        assertEquals(0, bucket.exists() ? bucket.list().length : 0);
    }

    @Test
    public void partnerShowsTheJoinPage() {
        PartnerActivity partner = Robolectric.buildActivity(PartnerActivity.class).setup().get();
        HaoReNaoWebView page = partner.findViewById(R.id.web_partner);
        assertEquals("http://app.example/static/selrebex/app/join/join.html", lastUrl(page));
    }

    @Test
    public void conversationListsOpenTheirLayouts() {
        for (Class<? extends Activity> screen : List.of(SubConversationListActivtiy.class, ConversationListActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // A non-null child means the screen set a layout as its content.
            assertNotNull(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        }
    }

    @Test
    public void setupViewPreparesThePageAndSendsItsEvents() {
        HaoReNaoWebView home = startMain();
        assertTrue(home.getSettings().getJavaScriptEnabled());
        // MyApp.currentWebView is expected to follow the web view set up last, here moving from
        // home to the join page.
        assertSame(home, MyApp.currentWebView);
        assertTrue(home.is_reloadonappear);
        PartnerActivity partner = Robolectric.buildActivity(PartnerActivity.class).setup().get();
        HaoReNaoWebView join = partner.findViewById(R.id.web_partner);
        assertSame(join, MyApp.currentWebView);
        assertFalse("no cbonappear=true in the join URL", join.is_reloadonappear);
        // The list is cleared so that indexes 0 and 1 below are the events from the two calls that
        // follow, in their order.
        shadowOf(app).clearBroadcastIntents();
        client(join).onPageFinished(join, lastUrl(join));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client(join).onReceivedError(join, -2, "offline", lastUrl(join));
        assertEquals("LOGIN_COMPLETE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("NETWORK_FAIL", shadowOf(app).getBroadcastIntents().get(1).getAction());
    }
}
