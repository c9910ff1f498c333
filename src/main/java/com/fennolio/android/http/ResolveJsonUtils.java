package com.fennolio.android.http;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的 JSON：{"head":{"retStatus":1,"retMsg":"..."},"body":{...}}
 */
public class ResolveJsonUtils {

	public static Bundle getJsonHead(String json) {
		Bundle bundle = new Bundle();
		try {
			JSONObject head = new JSONObject(json).getJSONObject("head");
			bundle.putInt("retStatus", head.getInt("retStatus"));
			bundle.putString("retMsg", head.optString("retMsg"));
		} catch (JSONException e) {
			bundle.putInt("retStatus", 0);
			bundle.putString("retMsg", e.getMessage());
		}
		return bundle;
	}

	/**
	 * 注册返回的用户 id，解析失败时为 0
	 */
	public static int regist(String json) {
		try {
			return new JSONObject(json).getJSONObject("body").getInt("uid");
		} catch (JSONException e) {
			return 0;
		}
	}
}
