/*
 * Shows the account web page in a pull-to-refresh container and reloads it when a refresh happens
 * while this tab is visible. onCreate registers a receiver for login, logout, registration,
 * network and tab-refresh actions, and onDestroy unregisters it. The listener from onCreateView
 * adds the app version to the URL once and passes the URL to the web view. Stop actions save the
 * refresh time in a static field, and a newly created view restores it from there.
 */
package cn.com.galnero.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.galnero.ui.R;
import cn.com.selrebex.utils.HaoReNaoWebView;
import cn.com.selrebex.utils.Utils;

import com.andview.refreshview.XRefreshView;

public class TabMePagerFragment extends Fragment {
    private HaoReNaoWebView webView;
    /**
     * Two query parameters are already present, so the version parameter is joined with '&'. The
     * field is rewritten on the first refresh.
     */
    private String url = "http://www.webapp.example/static/newweb/app/me/me.html?reloadonappear=true&opennewwindow=false";
    private XRefreshView xRefreshView;
    /**
     * The field is public and static, so it is shared across instances. Each onCreateView restores
     * the refresh time from it.
     */
    public static long lastRefreshTime;
    private BroadcastReceiver receiver;
    /**
     * Set from setUserVisibleHint. onRefresh checks it before loading.
     */
    private boolean VisibleToUser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the other tabs, this one also listens for REGIST_SUCCESS. This lets the page
        // refresh after an account is registered.
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_COMPLETE");
        filter.addAction("NETWORK_FAIL");
        filter.addAction("LOGIN_SUCCEED");
        filter.addAction("LOGIN_LOGOUT");
        filter.addAction("REGIST_SUCCESS");
        filter.addAction("TAB_ME_REFRESH");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.tab_me_pager_fragment, null);
        webView = (HaoReNaoWebView) view.findViewById(R.id.web_tab_me_pager);
        xRefreshView = (XRefreshView) view.findViewById(R.id.xRefresh_view);
        xRefreshView.setAutoRefresh(true);
        // Shows the saved time from the last finished refresh. It is zero until one of the stop
        // actions has arrived.
        xRefreshView.restoreLastRefreshTime(lastRefreshTime);
        xRefreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                if (VisibleToUser) {
                    try {
                        // After the first refresh, the URL already contains the parameter and is
                        // passed on unchanged, e.g. '...opennewwindow=false&AndroidVersion=' plus
                        // the version name.
                        if (!url.contains("AndroidVersion")) {
                            url = url + "&AndroidVersion=" + Utils.getVersionName(getContext());
                        }
                        webView.SetupView(url, webView);
                    } catch (Exception e) {
                        // Failures to get the version name or to load are only logged.
                        e.printStackTrace();
                    }
                }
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
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stores the argument, so refreshes load only while the tab is shown.
        if (isVisibleToUser) {
            VisibleToUser = true;
        } else {
            VisibleToUser = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * LOGIN_COMPLETE and NETWORK_FAIL stop the refresh and save its time in the static field.
     * LOGIN_SUCCEED, LOGIN_LOGOUT, REGIST_SUCCESS and TAB_ME_REFRESH start one, which loads only
     * while the tab is visible.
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
            } else if ("LOGIN_SUCCEED".equals(action)) {
                xRefreshView.startRefresh();
            } else if ("LOGIN_LOGOUT".equals(action)) {
                xRefreshView.startRefresh();
            } else if ("REGIST_SUCCESS".equals(action)) {
                xRefreshView.startRefresh();
            } else if ("TAB_ME_REFRESH".equals(action)) {
                xRefreshView.startRefresh();
            }
        }
    }
}
