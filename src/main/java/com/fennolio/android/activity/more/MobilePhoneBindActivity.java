/*
 * Shows the stored phone number read-only and lets the user replace it using the right navigation
 * button. The first tap unlocks the field and relabels the button. The second tap validates the
 * field and posts the new number with the stored uid on a background task. isUpdata records which
 * of these two modes the screen is in. Success saves the number and returns to read-only mode,
 * while failure shows the message and leaves the field editable.
 */
package com.fennolio.android.activity.more;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fennolio.android.R;
import com.fennolio.android.activity.main.BaseActivity;
import com.fennolio.android.http.HttpUtils;
import com.fennolio.android.http.ResolveJsonUtils;
import com.fennolio.android.utils.SharePreferenceUtils;
import com.fennolio.android.utils.StringUtils;
import com.fennolio.android.view.TopNavLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MobilePhoneBindActivity extends BaseActivity {
	private TopNavLayout mTopNavLayout;
	private EditText phoneEdit;
	private boolean isUpdata = false;
	private SharePreferenceUtils spInfo;
	private String phoneNum;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_phone_bind);
		init();
	}
	
	/**
	 * getPhoneNum must run before initViews, which copies phoneNum into the field; initViews must
	 * precede setTopNav and initEvents, which use mTopNavLayout.
	 */
	private void init(){
		spInfo = new SharePreferenceUtils(this);
		initProgressDialog("正在提交数据,请稍等...");
		getPhoneNum();
		initViews();
		setTopNav();
		initEvents();
	}
	
	private void setTopNav(){
		mTopNavLayout.setTitltTxt(R.string.mobile_phone_binding);
		mTopNavLayout.setLeftImgSrc(R.drawable.ic_nav_bar_back);
		mTopNavLayout.setRightTxt(R.string.change);
	}
	@Override
	protected void initViews() {
        mTopNavLayout = (TopNavLayout) findViewById(R.id.topNavLayout);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        phoneEdit.setText(phoneNum);
        phoneEdit.setEnabled(false);
	}

	@Override
	protected void initEvents() {
		mTopNavLayout.setLeftImgOnClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTopNavLayout.setRightTxtOnClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In edit mode a tap sends the request; if validation fails nothing is sent and
				// the screen stays editable.
				if(isUpdata){
					if(checkPhoneNum()){
						collapseSoftInputMethod(phoneEdit);
						progressDialog.show();
						putAsyncTask(new ChangePhoneAsyncTask());
					}
				}else{
					// The first tap only switches to edit mode; no request is made.
					mTopNavLayout.setRightTxt(R.string.confirm);
					phoneEdit.setEnabled(true);
					isUpdata = true;
				}
			}
		});
	}
	
	private void getPhoneNum(){
		phoneNum = spInfo.getPhoneNum();
	}
	
	/**
	 * The rule is the same as on registration: blank text or fewer than 11 characters is rejected
	 * with a toast, so a 10-character number fails.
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
	
	private List<NameValuePair> getChangePhoneParams(){
		String phone = phoneEdit.getText().toString();
		// The uid comes from preferences and is sent as decimal text.
		int uid = spInfo.getUId();
		showLogD("uid : " + uid + "    phone : " + phone);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("newPhone", phone));
		params.add(new BasicNameValuePair("uid", uid + ""));
		return params;
	}
	
	private class ChangePhoneAsyncTask extends AsyncTask<Void, Void, Boolean>{
		private Bundle mResult;
		private Bundle headBundle;
		
		private int retStatus; 
		private String retMsg;
		@Override
		protected Boolean doInBackground(Void... arg0) {
			mResult = HttpUtils.doPost(getChangePhoneParams(), "http://client.api.example/eker/client/user/change_phone");
			// A transport code other than 1 becomes retStatus with the network-error text, so it
			// is reported through the failure branch below.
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
			// If the activity is finishing or the dialog was already dismissed, the result is
			// ignored.
			if (!isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					if(retStatus == 1){
						//保存数据
						String phone = phoneEdit.getText().toString();
						spInfo.setPhoneNum(phone);
						
						mTopNavLayout.setRightTxt(R.string.change);
						phoneEdit.setEnabled(false);
						isUpdata = false;
						
						Toast.makeText(MobilePhoneBindActivity.this, R.string.bind_phone_success, Toast.LENGTH_LONG).show();
					}else{
						// On failure isUpdata stays true and the field stays enabled, so the user
						// can correct the number and confirm again.
						Toast.makeText(MobilePhoneBindActivity.this, retMsg, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
	}
}
