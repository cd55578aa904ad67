/*
 * Shows a web page in a pull-to-refresh container and loads it only when a refresh fires while
 * this fragment is the visible page. The refresh listener adds the app version to the address
 * once, loads it, and copies each page title into the host activity's title text. A receiver, live
 * only between onResume and onPause, starts refreshes on login, logout or tab-refresh events and
 * stops them on login completion or network failure.
 */
package cn.com.selrebex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.com.selrebex.ui.MainActivity;
import cn.com.selrebex.ui.R;
import cn.com.selrebex.utils.HaoReNaoWebView;
import cn.com.selrebex.utils.Utils;

import com.andview.refreshview.XRefreshView;

public class TabCatePagerFragment extends Fragment {

    /**
     * Created anew in every onResume and set to null in onPause, so it is non-null only while the
     * fragment is resumed.
     */
    private BroadcastReceiver receiver;
    private HaoReNaoWebView webView;
    private XRefreshView xRefreshView;
    /**
     * Static, so every instance of this fragment shares one value that outlives the view; it is
     * written when a broadcast stops a refresh and restored when a new view is built.
     */
    public static long lastRefreshTime;
    private boolean VisibleToUser=false;
    /**
     * The first visible refresh rewrites this field with the version parameter appended, and later
     * refreshes reuse the longer address.
     */
    private String url="http://app.example/static/selrebex/app/review/review.html?cbonappear=true";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View contentLayout = View.inflate(getActivity(),R.layout.tab_cate_pager_fragment,null);
        webView = (HaoReNaoWebView) contentLayout.findViewById(R.id.web_tab_cate_pager);
        xRefreshView = (XRefreshView)contentLayout.findViewById(R.id.xRefresh_view);
        final MainActivity activity = (MainActivity)getActivity();
        xRefreshView.setAutoRefresh(true);
        // Brings back the time saved by an earlier view, so the header shows the last refresh
        // instead of starting blank.
        xRefreshView.restoreLastRefreshTime(lastRefreshTime);
        xRefreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                try {
                    // A refresh while the tab is hidden loads nothing, and in this class only a
                    // LOGIN_COMPLETE or NETWORK_FAIL broadcast stops the header.
                    if (VisibleToUser) {
                        // With version name 1.2, the address already holds a query, so it becomes
                        // ...?cbonappear=true&version=1.2, and this check keeps later refreshes
                        // from adding it twice.
                        if (!url.contains("version=")) {
                            if (url.contains("?")) {
                                url = url + "&version=" + Utils.getVersionName(getContext());
                            } else {
                                url = url + "?version=" + Utils.getVersionName(getContext());
                            }
                        }
                        webView.SetupView(url, webView);
                        WebChromeClient client = new WebChromeClient() {
                            @Override
                            public void onReceivedTitle(WebView view, String title) {
                                super.onReceivedTitle(view, title);
                                activity.titletext.setText(title);

                            }

                        };
                        webView.setWebChromeClient(client);
                    }
                } catch (Exception e) {
                    // Any exception in the refresh is printed and dropped, so nothing is thrown
                    // back into the refresh view.
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadMore(boolean isSlience) {

            }

            @Override
            public void onRelease(float direction) {

            }

            @Override
            public void onHeaderMove(double headerMovePercent, int offsetY) {

            }
        });
        return contentLayout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            VisibleToUser = true;
        } else {
            VisibleToUser = false;
        }
    }

    @Override
    public void onResume() {
        // When the web view's reload-on-appear flag is set, the loaded page is asked to reload
        // itself through its reload_callback script function.
        if(webView.is_reloadonappear){
            webView.loadUrl("javascript:reload_callback()");
        }
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_COMPLETE");
        filter.addAction("NETWORK_FAIL");
        filter.addAction("LOGIN_SUCCEED");
        filter.addAction("LOGIN_LOGOUT");
        filter.addAction("TAB_CATE_REFRESH");
        getActivity().registerReceiver(receiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the receiver is normally already unregistered in onPause
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }
    private class InnerReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("LOGIN_COMPLETE".equals(action)) {
                    // Login completion and network failure both end the running refresh and save
                    // its time into the shared static.
                    xRefreshView.stopRefresh();
                    lastRefreshTime = xRefreshView.getLastRefreshTime();

                }
                else if("LOGIN_SUCCEED".equals(action)){
                    xRefreshView.startRefresh();
                }
                else if ("NETWORK_FAIL".equals(action)) {
                    xRefreshView.stopRefresh();
                    lastRefreshTime = xRefreshView.getLastRefreshTime();
                }
                else if("LOGIN_LOGOUT".equals(action)){
                    xRefreshView.startRefresh();
                }
                else if ("TAB_CATE_REFRESH".equals(action)){
                    xRefreshView.startRefresh();
                }
            }

        }

}
