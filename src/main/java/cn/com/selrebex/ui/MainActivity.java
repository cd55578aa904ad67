/*
 * Hosts the app's four-tab main screen: a ViewPager filled by InnerPagerAdapter holds the tab
 * fragments, and the bottom radio buttons switch pages and broadcast a refresh action for the
 * chosen tab. Other components show or hide that bottom bar by broadcasting OPEN_BOTTOMBAR or
 * CLOSE_BOTTOMBAR to InnerReceiver, which is registered in onCreate and unregistered in onDestroy.
 * At start it asks the server whether a newer version exists and may show an update dialog. The
 * message tab fetches the user's chat profile, stores it in a local database and sets it as the
 * RongIM current user before opening the conversation list.
 */
package cn.com.selrebex.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.selrebex.fragment.TabCatePagerFragment;
import cn.com.selrebex.fragment.TabHomePagerFragment;
import cn.com.selrebex.fragment.TabMePagerFragment;
import cn.com.selrebex.fragment.TabMessagePagerFragment;
import cn.com.selrebex.utils.DBOpenHelper;
import cn.com.selrebex.utils.UserMessage;
import cn.com.selrebex.utils.Utils;
import cn.sharesdk.framework.ShareSDK;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import io.rong.imkit.RongIM;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private RadioGroup rgMenu;
	private RadioButton rbHome;
	private RadioButton rbCate;
	private RadioButton rbMessage;
	private RadioButton rbMe;
	private ViewPager viewpager;
	private FragmentPagerAdapter adapter;
	/**
	 * Header labels; the right label's current text decides which broadcast a tap on it sends.
	 */
	public TextView lefttext;
	public TextView righttext;
	public TextView titletext;
	/**
	 * Read once in onCreate from UserMessage preferences; the message tab fetches the profile only
	 * when neither equals the empty string.
	 */
	private String username;
	private String password;
	private UserMessage userMessage;
	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 注册广播接收器
		receiver = new InnerReceiver();
		// Registered before rgMenu is assigned; onReceive runs on the main thread, so it cannot
		// run until onCreate has returned and rgMenu is set.
		IntentFilter filter = new IntentFilter();
		filter.addAction("OPEN_BOTTOMBAR");
		filter.addAction("CLOSE_BOTTOMBAR");
		registerReceiver(receiver, filter);
		//个推服务
		PushManager.getInstance().initialize(getApplicationContext());
		rgMenu = (RadioGroup) findViewById(R.id.rg_menu);
		rbHome = (RadioButton) findViewById(R.id.rb_tab_home);
		rbCate = (RadioButton) findViewById(R.id.rb_tab_cate);
		rbMe = (RadioButton) findViewById(R.id.rb_tab_me);
		rbMessage = (RadioButton) findViewById(R.id.rb_tab_message);
		rbHome.setOnClickListener(this);
		rbCate.setOnClickListener(this);
		rbMe.setOnClickListener(this);
		rbMessage.setOnClickListener(this);
		viewpager = (ViewPager) findViewById(R.id.vp_pager);
		// With four pages, a limit of 4 keeps every page fragment alive once created, so switching
		// tabs does not rebuild them.
		viewpager.setOffscreenPageLimit(4);
		adapter = new InnerPagerAdapter(getSupportFragmentManager());
		viewpager.setAdapter(adapter);
		
		// The version check is asynchronous; this catch only covers building and sending the
		// request, and a failure is logged so startup continues.
		try {
			getServerVersionNumber();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 透明化状态栏
		Window window = getWindow();
		// Lets the layout draw underneath the status bar.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		lefttext = (TextView) findViewById(R.id.left_text);		// 我的学校
		righttext = (TextView) findViewById(R.id.right_text);	// 我的孩子/我的班级
		titletext = (TextView) findViewById(R.id.title_text);
		
		//获取用户信息
		userMessage = new UserMessage(this);
		Map<String, String> map = userMessage.getPerferences();
		username = map.get("username");
		password = map.get("password");
		
		/*************顶部Label的两个控件监听器**************/
		lefttext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("TO_MY_SCHOOL");
				sendBroadcast(intent);
			}
		});
		righttext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// "我的孩子" sends TO_MY_CHILDREN, "我的班级" sends TO_MY_CLASS, and any other text sends
				// nothing.
				if(righttext.getText().equals("我的孩子")){
					Intent intent = new Intent("TO_MY_CHILDREN");
					sendBroadcast(intent);
				} else if(righttext.getText().equals("我的班级")){
					Intent intent = new Intent("TO_MY_CLASS");
					sendBroadcast(intent);
				}
			}
		});
		/***********end****************/
	}


	@Override
	public void onClick(View v) {
		// Checked state is managed by hand: each pager tab unchecks the other buttons. Home leaves
		// the header labels as they are, while cate and me hide them, and nothing in this class
		// shows them again.
		switch (v.getId()) {
		case R.id.rb_tab_home:
			viewpager.setCurrentItem(0);
			rbCate.setChecked(false);
			rbMe.setChecked(false);
			rbMessage.setChecked(false);
			
			Intent intent1 = new Intent("TAB_HOME_REFRESH");
			sendBroadcast(intent1);
			break;
		case R.id.rb_tab_cate:
			viewpager.setCurrentItem(1);
			rbHome.setChecked(false);
			rbMe.setChecked(false);
			rbMessage.setChecked(false);
			Intent intent2 = new Intent("TAB_CATE_REFRESH");
			sendBroadcast(intent2);
			lefttext.setVisibility(View.INVISIBLE);
			righttext.setVisibility(View.INVISIBLE);
			
			break;
		case R.id.rb_tab_message:
			// The conversation list opens whether or not the profile fetch runs, and without
			// waiting for its result.
			if(!"".equals(username) && !"".equals(password)){
				//获取用户信息并存储到数据库并设置当前用户信息
				HttpUtils utils = new HttpUtils(60 * 1000);
				getUserMessage(utils,username);
			}
			// Unchecked because this tab opens a separate activity rather than moving the pager to
			// page 2.
			rbMessage.setChecked(false);
			Intent intent = new Intent(this,ConversationListActivity.class);
			startActivity(intent);
			break;
		case R.id.rb_tab_me:
			viewpager.setCurrentItem(3);
			rbCate.setChecked(false);
			rbHome.setChecked(false);
			rbMessage.setChecked(false);
			
			Intent intent3 = new Intent("TAB_ME_REFRESH");
			sendBroadcast(intent3);
			lefttext.setVisibility(View.INVISIBLE);
			righttext.setVisibility(View.INVISIBLE);
			
			break;

		default:
			break;
		}
	}

	/**
	 * Maps positions 0 to 3 to the Home, Cate, Message and Me fragments. A FragmentPagerAdapter
	 * asks getItem only when no fragment exists yet for a position, so each page is created once
	 * and then reused; getCount of 4 keeps requests inside the mapped range.
	 */
	private class InnerPagerAdapter extends FragmentPagerAdapter {

		public InnerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new TabHomePagerFragment();
				break;
			case 1:
				fragment = new TabCatePagerFragment();
				break;
			case 2:
				fragment = new TabMessagePagerFragment();
				break;
			case 3:
				fragment = new TabMePagerFragment();
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

	}

	/**
	 * @desc 广播接收器，接收用户发出的指令，并执行响应的动作
	 * 
	 */
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("OPEN_BOTTOMBAR".equals(action)) {
				rgMenu.setVisibility(View.VISIBLE);
			} else if("CLOSE_BOTTOMBAR".equals(action)){
				rgMenu.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reports every touch that reaches the activity itself as unhandled.
		return false;
	}
	
	
	/**
	 * @desc 双击Back键退出
	 */
	private long firstPressed;
	/**
	 * firstPressed starts at 0, so the first Back press only shows the toast. Example: a press at
	 * t=10000 stores 10000; a press at 11500 passes 12000 > 11500 and kills the process; a press
	 * at 12500 shows the toast again and starts a new window.
	 */
	@Override
	public void onBackPressed() {
		if (firstPressed + 2000 > System.currentTimeMillis()) {  
			android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            Toast.makeText(this, "真的要走了吗？", Toast.LENGTH_SHORT).show();
            firstPressed = System.currentTimeMillis();  
        }
	}

	
	@Override
	protected void onDestroy() {
		// Stops ShareSDK, disconnects the chat client only when both the instance and its client
		// exist, then unregisters the receiver before super.onDestroy.
		ShareSDK.stopSDK(this);
		if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
        		 RongIM.getInstance().getRongIMClient().disconnect(true);
         }
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * 更新内容
	 * @throws Exception 
	 */
	private void getServerVersionNumber() throws Exception {
		String os = "Android";
		String os_version = Build.VERSION.RELEASE;
		String app_version = Utils.getVersionName(this);
		String version_line = "stable";
		String versionUrl = "http://app.example/selrebex/update/check_for_updates/" + "?os=" + os + "&app_version="
				+ app_version + "&version_line=" + version_line
				+ "&os_version=" + os_version;
		HttpUtils utils = new HttpUtils(60 * 1000);
		utils.send(HttpRequest.HttpMethod.GET, versionUrl, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				try {
					JSONObject jsonobject = new JSONObject(json);
					// These three values are discarded; each call still throws JSONException when
					// its key is absent, which skips the dialog.
					jsonobject.getString("previous_version");
					jsonobject.getString("latest_version");
					jsonobject.getString("version_line");
					// Only a true need_update shows the dialog; false or any parse error shows
					// nothing to the user.
					boolean need_update = jsonobject.getBoolean("need_update");
					if (need_update) {
						//询问用户更新
						showUpdateDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
			}
		});
	}
	/**
	 * 更新Dailog
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_popup_reminder);
		String app_name = this.getString(R.string.app_name);
		builder.setTitle(app_name + "新版本更新");
		builder.setMessage(app_name + "最新版本来了，您可以升级至最新版本，立即更新！");
		builder.setCancelable(false);//用户必须先选择按钮才能返回
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=cn.com.selrebex.ui"));
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Requests the IM profile for username and reads username, name and thumb from the "item"
	 * object. It inserts them with Utils.insert, and on a row id above 0 it reads the row back
	 * with Utils.query and sets it as the RongIM current user. Any other row id shows a failure
	 * toast.
	 */
	private void getUserMessage(HttpUtils utils,String username){
		String tousernameUrl = "http://app.example/selrebex/im/get_im_userinfo/" + "?username=" + username;
		utils.send(HttpRequest.HttpMethod.GET, tousernameUrl, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				String to_username;
				String to_nickname;
				String to_thumb;
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject jsonItem = jsonObject.getJSONObject("item");
					
					to_username = jsonItem.getString("username");
					to_nickname = jsonItem.getString("name");
					to_thumb = jsonItem.getString("thumb");
				    if(to_username != null & to_nickname != null & to_thumb != null){
				    	//写入本地数据库
				    	DBOpenHelper dbOpenHelper = new DBOpenHelper(MainActivity.this);
						SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
						long rowid = Utils.insert(db, to_username, to_nickname, to_thumb);
						if (rowid>0){
							//在本地数据库中查询
							dbOpenHelper = new DBOpenHelper(MainActivity.this);
							db = dbOpenHelper.getReadableDatabase();
							RongIM.getInstance().setCurrentUserInfo(Utils.query(db, to_username));
							RongIM.getInstance().setMessageAttachedUserInfo(true);
						} else 
							Toast.makeText(MainActivity.this, "  添加用户信息到数据库失败", Toast.LENGTH_SHORT).show();
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure shows a toast and logs; the conversation list has already been
				// opened by onClick.
				Toast.makeText(MainActivity.this, "获取用户信息失败，请查看网络连接", Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
		
	}
}
