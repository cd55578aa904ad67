package cn.com.selrebex.app;

import android.app.Application;

import cn.com.selrebex.utils.HaoReNaoWebView;

/**
 * The application. Its static fields are shared between the screens and the pages' JavaScript
 * interface.
 */
public class MyApp extends Application {
    /** Title set by a page through the JavaScript interface, shown on SETNAVTITLE. */
    public static String actiontitle;
    /** Home URL set by a page through the JavaScript interface, loaded after REPLACEURL. */
    public static String homeurl;
    /** The web view whose link opened the current WebActivity. */
    public static HaoReNaoWebView parentWebView;
    /** The web view that was set up last. */
    public static HaoReNaoWebView currentWebView;
}
