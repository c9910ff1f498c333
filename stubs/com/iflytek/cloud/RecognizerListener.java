/*
 * Callbacks for recognition: volume with data, begin, end, results with a last flag, errors and
 * events.
 */
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * 替身：讯飞云语音 SDK（com.iflytek.cloud）的 RecognizerListener。
 * 讯飞 SDK 无法在此获得，也没有可用的软件包能做语音识别；这里只有 SpeechEmotionTask 调用的成员。
 */
public interface RecognizerListener {
	void onVolumeChanged(int volume, byte[] data);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult result, boolean isLast);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
