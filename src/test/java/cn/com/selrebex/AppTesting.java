package cn.com.selrebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.function.BooleanSupplier;

import cn.com.selrebex.utils.HaoReNaoWebView;

/** Runs the main looper, waits for the stub server's answers, and plays a page's part. */
public final class AppTesting {
    private AppTesting() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; HTTP answers arrive from other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not reached in 10 s");
    }

    public static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    public static WebChromeClient chrome(WebView webView) {
        return shadowOf(webView).getWebChromeClient();
    }

    public static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** The JavaScript interface through which the page calls the app. */
    public static HaoReNaoWebView.JavaScriptInterface page(WebView webView) {
        return (HaoReNaoWebView.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
    }
}
