/*
 * Shows the URL from the 'opennewwindow' extra in a web view under a title bar, with no
 * pull-to-refresh. onCreate loads the page at once and installs a back-key listener. It also
 * installs a chrome client that writes the first received title into the bar. Back steps through
 * web history and closes the activity once no history is left. The left button closes it directly.
 * onDestroy clears a shared web-view reference and destroys the web view.
 */
package cn.com.selrebex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.selrebex.app.MyApp;
import cn.com.selrebex.utils.HaoReNaoWebView;

public class WriteSomethingActivity extends Activity implements View.OnClickListener {
    private HaoReNaoWebView webView;
    private ImageButton leftimgae;
    private TextView righttext;

    private TextView titletext;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_something);
        webView = (HaoReNaoWebView) findViewById(R.id.write_something_web);
        Intent intent = getIntent();
        // May be null if the starting intent lacks the extra. The value is passed to SetupView as
        // it is.
        url = intent.getStringExtra("opennewwindow");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        leftimgae = (ImageButton) findViewById(R.id.left_btn);
        righttext = (TextView) findViewById(R.id.right_text);
        titletext = (TextView) findViewById(R.id.title_text);
        leftimgae.setOnClickListener(this);
        // The key listener is set before loading, so back presses are handled from the first page
        // on.
        webView.setOnKeyListener(backlistener);
        webView.SetupView(url, webView);

        WebChromeClient client = new WebChromeClient() {
            // Counts titles received. Only the first sets the bar text, so pages reached later
            // keep the opening title.
            int i = 0;

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                i++;
                if (i <= 1) {
                    titletext.setText(title);
                }
            }
        };
        webView.setWebChromeClient(client);
    }


    @Override
    public void onClick(View view) {
        // Only the left button has this listener, so every click here pauses the web view and
        // closes the activity.
        webView.onPause();
        finish();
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
            if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次就行
                // With history, back goes one page back, pausing and resuming the web view around
                // it, and returns true to consume the key. Without history it closes the activity
                // and returns false.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    webView.onPause();
                    webView.goBack();
                    webView.onResume();
                    return true;
                } else if ((keyCode == KeyEvent.KEYCODE_BACK) && !webView.canGoBack()) {
                    webView.onPause();
                    finish();
                }
            }
            return false;
        }
    };


    @Override
    protected void onResume() {
        if (webView.is_reloadonappear) {
        }
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared reference before this web view is destroyed.
        MyApp.parentWebView = null;  //清空指针
        webView.destroy();
    }

}
