package com.iflytek.cloud;

import android.content.Context;

/**
 * 替身：讯飞云语音 SDK（com.iflytek.cloud）的 SpeechUtility。
 * 讯飞 SDK 无法在此获得，也没有可用的软件包能做语音识别；这里只有 SpeechEmotionTask 调用的成员。
 */
public class SpeechUtility {
	private static SpeechUtility utility = null;

	/**
	 * @param params 如 "appid=..."
	 */
	public static synchronized SpeechUtility createUtility(Context context, String params) {
		if (utility == null) {
			utility = new SpeechUtility();
		}
		return utility;
	}
}
