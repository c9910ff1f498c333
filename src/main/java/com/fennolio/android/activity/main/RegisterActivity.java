/*
 * Registers a phone number and, on success, opens the app's main screens. The click handler
 * validates the number, hides the keyboard, shows the inherited progress dialog and queues a
 * background task that posts the number. The task's fields carry the status and message from
 * doInBackground to onPostExecute. onPostExecute acts only while that dialog is still showing; on
 * success it stores the returned uid, the phone and the first-open flag in preferences before
 * starting the next screens.
 */
package com.fennolio.android.activity.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fennolio.android.R;
import com.fennolio.android.activity.device.SearchDeviceActivity;
import com.fennolio.android.http.HttpUtils;
import com.fennolio.android.http.ResolveJsonUtils;
import com.fennolio.android.utils.SharePreferenceUtils;
import com.fennolio.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends BaseActivity{
	private Button registerBtn ;
	private EditText phoneEdit;
	private SharePreferenceUtils spInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		init();
	}
	
	/**
	 * Preferences and the progress dialog are set up before the views and the listener, because
	 * the click handler and the task use both.
	 */
	private void init(){
		spInfo = new SharePreferenceUtils(this);
		initProgressDialog("正在提交数据,请稍等...");
		initViews();
		initEvents();
	}
	@Override
	protected void initViews() {
		registerBtn = (Button) findViewById(R.id.registerBtn);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
	}

	@Override
	protected void initEvents() {
		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkPhoneNum()){
					collapseSoftInputMethod(phoneEdit);
					progressDialog.show();
					putAsyncTask(new RegisterAsyncTask());
				}
			}
		});
	}
	
	/**
	 * A toast is shown for any rejection, and the number must be non-blank and at least 11
	 * characters long; for example "1381234567" (10 characters) fails and any 11-character text
	 * passes, with no check for digits or an upper length.
	 */
	private boolean checkPhoneNum(){
		boolean isSuccess = false;
		String phoneNum = phoneEdit.getText().toString();
		if(StringUtils.isBlank(phoneNum)){
			Toast.makeText(this, R.string.phone_num_null, Toast.LENGTH_LONG).show();
		}else if(phoneNum.length() < 11){
			Toast.makeText(this, R.string.pls_edit_accurate_phone_num, Toast.LENGTH_LONG).show();
		}else{
			isSuccess = true;
		}
		return isSuccess;
	}
	
	/**
	 * The field is read again when the task runs, so the posted value is whatever the field holds
	 * at that moment.
	 */
	private List<NameValuePair> getRegisterParams(){
		String phone = phoneEdit.getText().toString();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		return params;
	}
	
	private class RegisterAsyncTask extends AsyncTask<Void, Void, Boolean>{
		private Bundle mResult;
		private Bundle headBundle;
		
		private int retStatus; 
		private String retMsg;
		@Override
		protected Boolean doInBackground(Void... arg0) {
			mResult = HttpUtils.doPost(getRegisterParams(), "http://client.api.example/eker/client/user/regist");
			// A transport code other than 1 is kept as retStatus and paired with the network-error
			// message, so it can never match the success value 1 checked later.
			if(mResult.getInt("code") != 1 ){
				retStatus = mResult.getInt("code");
				retMsg = getResources().getString(R.string.network_anomaly);
			}else{
				headBundle = ResolveJsonUtils.getJsonHead(mResult.getString("content"));
				retStatus = headBundle.getInt("retStatus");
				retMsg = headBundle.getString("retMsg");
				showLogD("retStatus : " + retStatus + "    retMsg : " + retMsg);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Results that arrive after the activity starts finishing, or after the dialog is
			// gone, are dropped without touching the UI.
			if (!isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					if(retStatus == 1){
						//保存数据
						int uid = ResolveJsonUtils.regist(mResult.getString("content"));
						spInfo.setUId(uid);
					}else{
						//注册失败：提示原因，留在本页
						Toast.makeText(RegisterActivity.this, retMsg, Toast.LENGTH_LONG).show();
						return;
					}
					String phone = phoneEdit.getText().toString();
					spInfo.setPhoneNum(phone);
					// The first-open flag is cleared only after a successful registration.
					spInfo.setIsFristOpen(false);
					
					//跳转页面
					Intent intent = new Intent(RegisterActivity.this, MainTabActivity.class);
					startActivity(intent);
					
					// The search screen is started after the main tabs, so it opens above them;
					// finish then removes registration from the back stack.
					Intent intentSearch = new Intent(RegisterActivity.this, SearchDeviceActivity.class);
					startActivity(intentSearch);
					
					finish();
				}
			}
		}
		
	}

}
