/*
 * Shows the URL from the 'opennewwindow' extra in a web view inside a pull-to-refresh container,
 * with a title bar and a separate frame for full-screen video. Each refresh reloads the URL and
 * installs the back-key listener. It also installs a new WebChromeClient that sets the title,
 * toggles the right button and swaps the page for a landscape video view and back. onResume
 * registers a receiver once. The receiver stops refreshes on login or network events, starts one
 * on web login, and replaces a path-like title with a shared value. onDestroy unregisters the
 * receiver, clears a shared web-view reference and destroys the web view.
 */
package cn.com.selrebex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.selrebex.app.MyApp;
import cn.com.selrebex.utils.HaoReNaoWebView;

import com.andview.refreshview.XRefreshView;

public class WebActivity extends Activity implements View.OnClickListener {
    private HaoReNaoWebView webView;
    private FrameLayout video;
    private LinearLayout actiontitle;
    private ImageButton leftimage;
    private TextView titletext;
    private ImageButton rightimage;
    /**
     * Read from the intent. setUrl can replace it, and the new address is used by the next
     * refresh.
     */
    private String url;
    private RelativeLayout leftrelative, rightrelative;
    private BroadcastReceiver receiver;
    /**
     * Saved in onShowCustomView so onHideCustomView can tell the web view the custom view has been
     * hidden.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private XRefreshView xRefreshView;
    /**
     * Static, so the refresh time shown by the header carries over to the next instance of this
     * activity.
     */
    public static long lastRefreshTime;
    /**
     * Comes from the 'cbonappear' extra and defaults to false. It is copied onto the web view on
     * every refresh.
     */
    private boolean is_reloadonappear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = (HaoReNaoWebView) findViewById(R.id.web_haorenao);
        xRefreshView = (XRefreshView) findViewById(R.id.xRefresh_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        video = (FrameLayout) findViewById(R.id.video);
        actiontitle = (LinearLayout) findViewById(R.id.action_title);
        leftimage = (ImageButton) findViewById(R.id.left_btn);
        rightimage = (ImageButton) findViewById(R.id.right_btn);
        titletext = (TextView) findViewById(R.id.title_text);
        leftrelative = (RelativeLayout) findViewById(R.id.left_relative);
        rightrelative = (RelativeLayout) findViewById(R.id.right_relative);
        leftrelative.setOnClickListener(this);
        rightimage.setOnClickListener(this);
        Intent intent = getIntent();
        url = intent.getStringExtra("opennewwindow");
        is_reloadonappear = intent.getBooleanExtra("cbonappear", false);
        xRefreshView.setAutoRefresh(true);
        xRefreshView.restoreLastRefreshTime(lastRefreshTime);
        xRefreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                // The key listener and the chrome client are set inside onRefresh, so they exist
                // only after the first refresh has run.
                webView.setOnKeyListener(backlistener);
                webView.SetupView(url, webView);
                webView.is_reloadonappear = is_reloadonappear;//是否每次都重新加载
                WebChromeClient client = new WebChromeClient() {
                    // Counts titles received by this client. Only the first one sets the bar text,
                    // so later page titles don't replace it. A new client is built on each
                    // refresh, so the count starts again at zero.
                    int i = 0;

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        i++;
                        if (i <= 1) {
                            titletext.setText(title);
                        }
                        // The right button is shown only for this exact title and hidden for any
                        // other. A tap on it calls student_manager() in the page.
                        if (title.equals("客户关系管理")) {
                            rightimage.setVisibility(View.VISIBLE);
                        } else {
                            rightimage.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                        super.onShowCustomView(view, callback);
                        customViewCallback = callback;
                        // Hides the title bar, the refresh container and the page, then puts the
                        // player view into the video frame and forces landscape full screen.
                        actiontitle.setVisibility(View.GONE);
                        xRefreshView.setVisibility(View.GONE);
                        webView.setVisibility(View.GONE);
                        video.setVisibility(View.VISIBLE);
                        video.addView(view);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置屏幕为横屏
                        setFullScreen();
                    }

                    @Override
                    public void onHideCustomView() {
                        super.onHideCustomView();
                        if (customViewCallback != null) {
                            customViewCallback.onCustomViewHidden();
                        }
                        // Reverses onShowCustomView: hands orientation back to the user, leaves
                        // full screen, takes the player view out and shows the normal views again.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);//恢复用户设置的屏幕方向
                        quitFullScreen();
                        video.setVisibility(View.GONE);
                        // Removing the player view keeps the frame empty for the next
                        // onShowCustomView.
                        video.removeAllViews();
                        actiontitle.setVisibility(View.VISIBLE);
                        xRefreshView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                    }
                };
                webView.setWebChromeClient(client);
            }

            @Override
            public void onHeaderMove(double headerMovePercent, int offsetY) {

            }

            @Override
            public void onRelease(float direction) {

            }

            @Override
            public void onLoadMore(boolean isSlience) {

            }
        });

    }

    /**
     * Only changes the field. The page on screen stays the same until the next refresh loads the
     * new URL.
     */
    public void setUrl(String currenturl) {
        url = currenturl;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The click listener is on the surrounding layout, not the left button itself. It
            // pauses the web view before closing.
            case R.id.left_relative:
                webView.onPause();
                finish();
                break;
            case R.id.right_btn:
                // Runs a JavaScript function in the current page. Nothing happens unless the page
                // defines it.
                webView.loadUrl("javascript:student_manager()");
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // 点击了返回箭头
                webView.onPause();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // With the back key, both branches pause the web view and close the activity, whatever
            // the history. Returning false lets the event continue to other handlers.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次就行
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    webView.onPause();
                    finish();
                } else if ((keyCode == KeyEvent.KEYCODE_BACK) && !webView.canGoBack()) {
                    webView.onPause();
                    finish();
                }
            }
            return false;
        }
    };


    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the full-screen bit and keeps the other window flags, then also clears
        // FLAG_LAYOUT_NO_LIMITS.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Stop actions end the refresh and save its time in the static field. LOGIN_WEB_SUCCEED starts
     * a refresh. SETNAVTITLE may replace the title text.
     */
    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("LOGIN_COMPLETE".equals(action)) {
                xRefreshView.stopRefresh();
                lastRefreshTime = xRefreshView.getLastRefreshTime();
            } else if ("NETWORK_FAIL".equals(action)) {
                xRefreshView.stopRefresh();
                lastRefreshTime = xRefreshView.getLastRefreshTime();
            } else if ("LOGIN_WEB_SUCCEED".equals(action)) {
                xRefreshView.startRefresh();
            } else if ("SETNAVTITLE".equals(action)) {
                // The title is replaced with the shared MyApp value only while its current text
                // contains this path fragment. Any other title is kept.
                if (titletext.getText().toString().contains("edu.webapp.example/static/")) {
                    titletext.setText(MyApp.actiontitle);
                }
            }

        }
    }

    @Override
    protected void onResume() {
        // The web view gets this flag in onRefresh. Before the first refresh, the web view's own
        // value applies.
        if (webView.is_reloadonappear) {
            webView.loadUrl("javascript:reload_callback()");//告诉网页重新刷新
        }
        // 只注册一次，避免重复注册导致泄漏
        if (receiver == null) {
            // No onPause unregisters the receiver, so it stays registered while the activity is in
            // the background and keeps receiving actions.
            receiver = new InnerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("LOGIN_COMPLETE");
            filter.addAction("NETWORK_FAIL");
            filter.addAction("LOGIN_WEB_SUCCEED");
            filter.addAction("SETNAVTITLE");
            registerReceiver(receiver, filter);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onResume before the web view is destroyed.
        super.onDestroy();
        MyApp.parentWebView = null;  //清空指针
        unregisterReceiver(receiver);
        webView.destroy();

    }
}
