/*
 * A single callback that receives an int init code.
 */
package com.iflytek.cloud;

/**
 * 替身：讯飞云语音 SDK（com.iflytek.cloud）的 InitListener。
 * 讯飞 SDK 无法在此获得，也没有可用的软件包能做语音识别；这里只有 SpeechEmotionTask 调用的成员。
 */
public interface InitListener {
	void onInit(int code);
}
