package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * 替身：友盟分享 SDK 的 WXCallbackActivity（微信分享、登录后回到应用的入口）。
 * 友盟 SDK 无法在此获得，这里只接收微信发来的 Intent 并关闭界面。
 */
public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
