/*
 * Shows one web page in a HaoReNaoWebView, loaded through SetupView from a fixed address. A second
 * Back press within two seconds of the first ends the whole process.
 */
package cn.com.selrebex.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cn.com.selrebex.utils.HaoReNaoWebView;

public class PartnerActivity extends AppCompatActivity {
	
	

	private HaoReNaoWebView webView;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partner);
		webView = (HaoReNaoWebView) findViewById(R.id.web_partner);
		String url = "http://app.example/static/selrebex/app/join/join.html";
		webView.SetupView(url, webView);
		
	}

	
	
	/**
	 * @desc 双击Back键退出
	 */
	private long firstPressed;
	/**
	 * firstPressed starts at 0, so the first press only shows the toast. A second press within
	 * 2000 ms of the stored time kills the process; a later one resets the window.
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

}
