/*
 * Shows one web page inside a pull-to-refresh container and reloads it when a refresh runs while
 * this pager tab is visible. onCreate registers a broadcast receiver for login, network and
 * tab-refresh actions, and onDestroy unregisters it from the same activity. onCreateView wires the
 * refresh listener, which adds the app version to the URL once and hands the URL to the web view.
 * The receiver starts or stops refreshes and copies the last refresh time into a static field, and
 * the next created view restores that time.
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

public class TabCatePagerFragment extends Fragment {
    private HaoReNaoWebView webView;
    private XRefreshView xRefreshView;
    /**
     * This URL already has a query string, so the version is joined with '&'. The field is
     * rewritten on the first refresh and keeps the added parameter after that.
     */
    private String url = "http://www.webapp.example/static/newweb/app/question/questionList.html?opennewwindow=false";
    /**
     * The field is static, so the time outlives this view and this fragment within the process.
     * onCreateView passes it back to each new refresh view.
     */
    public static long lastRefreshTime;
    private BroadcastReceiver receiver;
    /**
     * Holds the latest visibility hint from the pager. onRefresh loads nothing while it is false.
     */
    private boolean VisibleToUser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver lives from onCreate to onDestroy and is bound to the activity, not to the
        // inflated view.
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_COMPLETE");
        filter.addAction("NETWORK_FAIL");
        filter.addAction("LOGIN_SUCCEED");
        filter.addAction("LOGIN_LOGOUT");
        filter.addAction("TAB_CATE_REFRESH");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.tab_cate_pager_fragment, null);
        webView = (HaoReNaoWebView) view.findViewById(R.id.web_tab_cate_pager);
        xRefreshView = (XRefreshView) view.findViewById(R.id.xRefresh_view);
        xRefreshView.setAutoRefresh(true);
        xRefreshView.restoreLastRefreshTime(lastRefreshTime);
        xRefreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                if (VisibleToUser) {
                    try {
                        // The contains check stops the parameter being added again on later
                        // refreshes, so the second refresh reuses
                        // '...opennewwindow=false&AndroidVersion=' plus the version name
                        // unchanged.
                        if (!url.contains("AndroidVersion")) {
                            url = url + "&AndroidVersion=" + Utils.getVersionName(getContext());
                        }
                        webView.SetupView(url, webView);
                    } catch (Exception e) {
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
        // Stores the same value as the argument, so onRefresh can check the hint.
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
     * LOGIN_COMPLETE and NETWORK_FAIL end the refresh and save its time. LOGIN_SUCCEED,
     * LOGIN_LOGOUT and TAB_CATE_REFRESH start a new refresh, which loads only if the tab is visible.
     */
    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both stop actions save the time after stopping, so the static field keeps the last
            // finished refresh for the next onCreateView.
            if ("LOGIN_COMPLETE".equals(action)) {
                xRefreshView.stopRefresh();
                lastRefreshTime = xRefreshView.getLastRefreshTime();
            } else if ("LOGIN_SUCCEED".equals(action)) {
                xRefreshView.startRefresh();
            } else if ("NETWORK_FAIL".equals(action)) {
                xRefreshView.stopRefresh();
                lastRefreshTime = xRefreshView.getLastRefreshTime();
            } else if ("LOGIN_LOGOUT".equals(action)) {
                xRefreshView.startRefresh();
            } else if ("TAB_CATE_REFRESH".equals(action)) {
                xRefreshView.startRefresh();
            }
        }
    }
}
