/*
 * Uploads a recorded voice file whose path, username and password arrive as intent extras.
 * onCreate starts getTokenThread, which POSTs the credentials and the 3gp extension to obtain an
 * upload key and token, then passes the file to an UploadManager with them. The upload's progress
 * callback drives the bar and the percentage text, and the cancel button sets isCancelled, which
 * the upload polls through its UpCancellationSignal. On completion the activity finishes and a
 * JavaScript callback runs in the web view held statically in MyApp, with either the stored key or
 * an error call.
 */
package cn.com.selrebex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.selrebex.app.MyApp;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVoiceActivity extends Activity implements View.OnClickListener {

	private ProgressBar pbProgress;
	private TextView tvProgress;
	private Button button;
	private String filepath;
	private String username;
	private String password;
	private String ext;
	private String uploadtoken;
	private String uploadkey;
	/**
	 * volatile because the main thread writes it from the cancel button while the upload's
	 * cancellation check reads it, possibly from another thread.
	 */
	private volatile boolean isCancelled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_voice);
		pbProgress = (ProgressBar) findViewById(R.id.progressBar);
		tvProgress = (TextView) findViewById(R.id.tvprogress);
		button = (Button) findViewById(R.id.bt_cancel);
		button.setOnClickListener(this);
		Intent intent = getIntent();
		filepath = intent.getStringExtra("voicepath");
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		// Fixed extension, sent to the server with the token request.
		ext = "3gp";
		getTokenThread tokenThread = new getTokenThread();
		tokenThread.start();
	}

	@Override
	public void onClick(View v) {
		// Any click cancels, because only the cancel button registers this listener.
		cancell();
	}

	/**
	 * The flag is set before finish because finish alone does not stop the upload; the upload
	 * stops when its signal next reads true.
	 */
	private void cancell() {
		isCancelled = true;
		Toast.makeText(this, "已取消上传", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * send is asynchronous, so the thread only starts the token request and then ends; the rest
	 * happens in the callbacks.
	 */
	public class getTokenThread extends Thread{
		@Override
		public void run() {
			String url = "https://app.example/selrebex/qiniuupload/get_qiniu_uploadToken/";
			HttpUtils httpUtils = new HttpUtils(60 * 1000);
			RequestParams params = new RequestParams();
			params.addBodyParameter("username", username);
			params.addBodyParameter("password", password);
			params.addBodyParameter("ext",ext);
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String json = responseInfo.result;
					try {
						JSONObject jsonObject = new JSONObject(json);
						uploadkey = jsonObject.getString("key");
						uploadtoken = jsonObject.getString("uptoken");
						UploadManager uploadManager = new UploadManager();
						uploadManager.put(filepath, uploadkey, uploadtoken,new UpCompletionHandler() {
							@Override
							public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject res) {
								// On success, the "key" from the response is quoted into
								// upload_file_cb. finish is called first, but the web view lives
								// in MyApp rather than in this activity, so it still receives the
								// call.
								if(info.isOK()) {
									try {
										String name = res.getString("key");
										finish();
										MyApp.currentWebView.loadUrl("javascript:upload_file_cb('" + name + "')");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else{
									finish();
									MyApp.currentWebView.loadUrl("javascript:upload_file_error_cb()");
									Toast.makeText(UploadVoiceActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
								}
							}
						}, new UploadOptions(null, null, false,
								new UpProgressHandler(){
									@Override
									public void progress(String key, double percent) {
										// percent is a fraction: 0.437 becomes (int) 43.7 = 43, so
										// the bar and text show 43%. The success toast fires at
										// 100, when the data has been sent but before complete
										// reports the server's answer.
										int uploadpercent = (int) (100*percent);
										pbProgress.setProgress(uploadpercent);
										tvProgress.setText(uploadpercent+"%");
										if(uploadpercent==100)
											Toast.makeText(UploadVoiceActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
									}
								},new UpCancellationSignal(){
									@Override
									public boolean isCancelled() {
								        return isCancelled;
									}
								}));
					} catch (JSONException e) {
						e.printStackTrace();
						// A response that is not the expected JSON goes through onFailure, so the
						// user sees the same toast as for a network failure.
						onFailure(new HttpException(e.toString()), e.getMessage());
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					// Only a toast is shown; the activity stays open with no progress until the
					// user cancels.
					Toast.makeText(UploadVoiceActivity.this, "获取失败，请查看网络连接", Toast.LENGTH_SHORT).show();
					error.printStackTrace();
				}
			});
		}
	}
}
