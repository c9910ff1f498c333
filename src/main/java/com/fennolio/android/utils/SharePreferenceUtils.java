package com.fennolio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存用户信息
 */
public class SharePreferenceUtils {
	private static final String NAME = "user_info";
	private SharedPreferences sp;

	public SharePreferenceUtils(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public void setUId(int uid) {
		sp.edit().putInt("uid", uid).commit();
	}

	public int getUId() {
		return sp.getInt("uid", 0);
	}

	public void setPhoneNum(String phoneNum) {
		sp.edit().putString("phoneNum", phoneNum).commit();
	}

	public String getPhoneNum() {
		return sp.getString("phoneNum", "");
	}

	public void setIsFristOpen(boolean isFristOpen) {
		sp.edit().putBoolean("isFristOpen", isFristOpen).commit();
	}
}
