/*
 * SetupView prepares a given web view for the app. It turns on JavaScript, records whether the URL
 * asks for reload callbacks, and makes that view MyApp.currentWebView. It sends links marked
 * opennewwindow=true to a new WebActivity, turns finished loads and load errors into broadcasts,
 * and exposes JavaScriptInterface as window.android before it loads the URL. The interface methods
 * first write login state, cached values or MyApp's static fields, then broadcast, so receivers
 * read values that are already stored.
 */
package cn.com.selrebex.utils;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.selrebex.app.MyApp;
import cn.com.selrebex.ui.WebActivity;

/**
 * The web view of every screen. SetupView loads a page and joins it to the app: the page's
 * events become the broadcasts that the screens receive.
 */
public class HaoReNaoWebView extends WebView {
    /** Set when the URL asks for reload_callback() each time the page appears again. */
    public boolean is_reloadonappear;

    public HaoReNaoWebView(Context context) {
        super(context);
    }

    public HaoReNaoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HaoReNaoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view passed in is the one configured, while broadcasts and the new screen's intent use
     * this view's context. A null url throws at contains.
     */
    public void SetupView(String url, final HaoReNaoWebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        // This is a plain substring test, so "cbonappear=true" anywhere in the URL sets the flag.
        webView.is_reloadonappear = url.contains("cbonappear=true");
        // The last call wins: this field always names the view set up most recently.
        MyApp.currentWebView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Returning false lets this web view load the link itself, so only
                // opennewwindow=true links leave it.
                if (!link.contains("opennewwindow=true")) {
                    return false;
                }
                // It is stored before the new screen starts, so WebActivity can reach the view
                // whose link opened it.
                MyApp.parentWebView = webView;
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("opennewwindow", link);
                intent.putExtra("cbonappear", link.contains("cbonappear=true"));
                getContext().startActivity(intent);
                // True tells the web view the link is handled, so it does not also load the link
                // here.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                super.onPageFinished(view, link);
                // Sent for every finished page, whatever its URL.
                broadcast("LOGIN_COMPLETE");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Each reported load failure becomes one NETWORK_FAIL, and the error code and text
                // are dropped.
                broadcast("NETWORK_FAIL");
            }
        });
        // Registered before loadUrl, so the first page can already call window.android.
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");
        webView.loadUrl(url);
    }

    private void broadcast(String action) {
        // The intent carries only an action. Any data must be placed in MyApp or shared
        // preferences before this is called.
        getContext().sendBroadcast(new Intent(action));
    }

    /** What the pages call as window.android. */
    public class JavaScriptInterface {
        /**
         * WebView calls these methods on a background thread, and each one only stores data and
         * broadcasts.
         */
        @JavascriptInterface
        public void login(String username, String password) {
            // The credentials are saved before the two broadcasts, so receivers that read
            // UserMessage see the new user.
            new UserMessage(getContext()).setPerferences(username, password);
            broadcast("LOGIN_SUCCEED");
            broadcast("LOGIN_WEB_SUCCEED");
        }

        @JavascriptInterface
        public void logout() {
            // Empty strings are the same values getPerferences returns when nobody is logged in.
            new UserMessage(getContext()).setPerferences("", "");
            broadcast("LOGIN_LOGOUT");
        }

        @JavascriptInterface
        public void registSuccess() {
            broadcast("REGIST_SUCCESS");
        }

        /** Caches a value such as current_partner, read back with UserMessage.GetCatch. */
        @JavascriptInterface
        public void setCatch(String key, String value) {
            new UserMessage(getContext()).SetCatch(key, value);
        }

        @JavascriptInterface
        public void openBottomBar() {
            broadcast("OPEN_BOTTOMBAR");
        }

        @JavascriptInterface
        public void closeBottomBar() {
            broadcast("CLOSE_BOTTOMBAR");
        }

        @JavascriptInterface
        public void setNavTitle(String title) {
            // The broadcast carries no data, so the title must be in the static field before it is
            // sent.
            MyApp.actiontitle = title;
            broadcast("SETNAVTITLE");
        }

        @JavascriptInterface
        public void replaceHomeUrl(String url) {
            MyApp.homeurl = url;
            broadcast("REPLACEURL");
        }
    }
}
