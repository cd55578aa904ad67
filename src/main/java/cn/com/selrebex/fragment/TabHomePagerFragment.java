/*
 * Hosts the home web page in a pull-to-refresh container and drives the host activity's title bar
 * from it. A refresh that fires while this tab is visible adds the app version to the address once
 * and loads it. It installs a chrome client that shows or hides the activity's side texts by page
 * title. When stored credentials exist, it also asks the server for the user's role to label the
 * right-hand text. While resumed, a receiver turns broadcasts into refreshes, in-page jumps run by
 * script, title changes or a swap of the address used by the next refresh.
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

import cn.com.selrebex.app.MyApp;
import cn.com.selrebex.ui.MainActivity;
import cn.com.selrebex.ui.R;
import cn.com.selrebex.utils.HaoReNaoWebView;
import cn.com.selrebex.utils.UserMessage;
import cn.com.selrebex.utils.Utils;

import com.andview.refreshview.XRefreshView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TabHomePagerFragment extends Fragment {

    private BroadcastReceiver receiver;
    private HaoReNaoWebView webView;
    private XRefreshView xRefreshView;
    /**
     * Private and static: one value for all instances, saved when a broadcast stops a refresh and
     * restored into each newly built view.
     */
    private static long lastRefreshTime;
    private boolean VisibleToUser=false;
    /**
     * Cast once in onCreateView and then used by the title callback, the receiver and the role
     * request to reach the activity's title and side texts.
     */
    private MainActivity activity;
    /**
     * Rewritten in place by the version append and by REPLACEURL, so each refresh loads whatever
     * this field holds at that moment.
     */
    private String url="http://app.example/static/selrebex/app/home/home.html?cbonappear=true";
    private UserMessage userMessage;
    private String username;
    private String password;
    private WebChromeClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View contentLayout = View.inflate(getActivity(),R.layout.tab_home_pager_fragment,null);
        webView = (HaoReNaoWebView) contentLayout.findViewById(R.id.web_tab_home_pager);
        xRefreshView = (XRefreshView)contentLayout.findViewById(R.id.xRefresh_view);
        activity = (MainActivity)getActivity();
        xRefreshView.setAutoRefresh(true);
        xRefreshView.restoreLastRefreshTime(lastRefreshTime);
        xRefreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                try {
                    // Refreshes while the tab is hidden do nothing; the header is then stopped
                    // only by a LOGIN_COMPLETE or NETWORK_FAIL broadcast.
                    if (VisibleToUser) {
                        // The address already has a query, so with version 1.2 it gains
                        // &version=1.2, and once that text is present later refreshes leave it
                        // alone.
                        if (!url.contains("version=")) {
                            if (url.contains("?")) {
                                url = url + "&version=" + Utils.getVersionName(getContext());
                            } else {
                                url = url + "?version=" + Utils.getVersionName(getContext());
                            }
                        }
                        webView.SetupView(url, webView);
                        client = new WebChromeClient() {
                            @Override
                            public void onReceivedTitle(WebView view, String title) {
                                super.onReceivedTitle(view, title);
                                // The side texts appear only while the title equals the home-page
                                // literal. Any other title hides them with INVISIBLE, which keeps
                                // their layout space.
                                activity.titletext.setText(title);
                                if(title.equals("主页")){
                                    activity.lefttext.setVisibility(View.VISIBLE);
                                    activity.righttext.setVisibility(View.VISIBLE);
                                }
                                else{
                                    activity.lefttext.setVisibility(View.INVISIBLE);
                                    activity.righttext.setVisibility(View.INVISIBLE);
                                }
                            }
                        };
                        webView.setWebChromeClient(client);

                        userMessage = new UserMessage(getContext());
                        Map<String, String> map = userMessage.getPerferences();
                        username = map.get("username");
                        password = map.get("password");
                        // The role request is skipped when either stored value is an empty string.
                        // The password is passed along, but the request only uses the username.
                        if (!"".equals(username) && !"".equals(password)) {
                            getRightText(username, password);
                        }
                    }
                }
                catch(Exception e){
                        // Any exception here, including in reading preferences, is printed and
                        // dropped, so the refresh listener never throws.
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
        if(isVisibleToUser) {
            VisibleToUser = true;
        }
        else{
            VisibleToUser = false;
        }
    }

    @Override
    public void onResume() {
        // When the web view's reload-on-appear flag is set, the page is asked to reload through
        // its reload_callback script function.
        if(webView.is_reloadonappear){
            webView.loadUrl("javascript:reload_callback()");
        }
        // A fresh receiver each resume pairs with the unregister in onPause, so none of these
        // actions is handled while the fragment is paused.
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_COMPLETE");
        filter.addAction("NETWORK_FAIL");
        filter.addAction("LOGIN_SUCCEED");
        filter.addAction("LOGIN_LOGOUT");
        filter.addAction("TAB_HOME_REFRESH");
        filter.addAction("TO_MY_CHILDREN");
        filter.addAction("TO_MY_CLASS");
        filter.addAction("TO_MY_SCHOOL");
        filter.addAction("SETNAVTITLE");
        filter.addAction("REPLACEURL");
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
                xRefreshView.stopRefresh();
                // Login completion and network failure end the refresh and store its time for the
                // next view to restore.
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
            else if ("TAB_HOME_REFRESH".equals(action)){
                xRefreshView.startRefresh();
            }
            else if ("TO_MY_SCHOOL".equals(action)){
                // The three jump actions do not reload the page; each one calls the page's
                // home_jump script function with a section key.
                webView.loadUrl("javascript:home_jump('school')");
            }
            else if ("TO_MY_CLASS".equals(action)){
                webView.loadUrl("javascript:home_jump('class')");
            }
            else if ("TO_MY_CHILDREN".equals(action)){
                webView.loadUrl("javascript:home_jump('children')");
            }
            else if ("SETNAVTITLE".equals(action)){
                // Only the home-page title is replaced. If another page's title is showing,
                // MyApp.actiontitle is ignored.
                if(activity.titletext.getText().equals("主页"))
                activity.titletext.setText(MyApp.actiontitle);
            }else if ("REPLACEURL".equals(action)){
                // Nothing reloads here. The new address is used at the next refresh, which also
                // adds the version if it is missing.
                url = MyApp.homeurl;
            }
        }

    }

    /**
     * Looks up whether the user is a parent or a teacher and sets the activity's right-hand text
     * to match. The request runs asynchronously; the text changes only on a successful,
     * well-formed reply, and a failed request is ignored.
     */
    private void getRightText(String username,String password){
        String partner_id = userMessage.GetCatch("current_partner");
        try {
            JSONObject object = new JSONObject(partner_id);
            // The cached value holds JSON with a partner_id field. If parsing fails, the raw
            // cached string stays in partner_id and is sent unchanged.
            partner_id = object.getString("partner_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "http://app.example/selrebex/partner/judge_user_status/?partner_id="+partner_id+"&username="+username;
        HttpUtils httpUtils = new HttpUtils();
        // A cache expiry of zero makes each call go to the server rather than reuse an earlier
        // cached response.
        httpUtils.configCurrentHttpCacheExpiry(0L);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String json = responseInfo.result;
                try {
                    JSONObject json_object = new JSONObject(json);
                    JSONObject item_object = json_object.getJSONObject("item");
                    String is_parent = item_object.getString("is_parent");
                    String is_teacher = item_object.getString("is_teacher");
                    if(is_parent.equals("yes")){
                        activity.righttext.setText("我的孩子");
                    }
                    // The teacher check runs after the parent check, so a user who is both ends
                    // with the class label. If neither is "yes", the text keeps its previous
                    // value.
                    if(is_teacher.equals("yes")){
                        activity.righttext.setText("我的班级");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(HttpException e, String s) {


            }
        });
    }




}
