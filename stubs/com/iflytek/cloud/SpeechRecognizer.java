package com.iflytek.cloud;

import android.content.Context;

/**
 * 替身：讯飞云语音 SDK（com.iflytek.cloud）的 SpeechRecognizer。
 * 讯飞 SDK 无法在此获得，也没有可用的软件包能做语音识别；这里只有 SpeechEmotionTask 调用的成员。
 */
public class SpeechRecognizer {
	/** 已有会话时再次开始 */
	public static final int ERROR_ENGINE_BUSY = 20017;
	/** 没有会话时写入音频 */
	public static final int ERROR_NOT_LISTENING = 20018;

	private RecognizerListener listener = null;
	private int sn = 0;

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			listener.onInit(0);
		}
		return recognizer;
	}

	/** 参数不影响此替身的行为 */
	public boolean setParameter(String key, String value) {
		return true;
	}

	/**
	 * 开始一次会话，同一时间只有一个会话
	 */
	public synchronized int startListening(RecognizerListener recognizerListener) {
		if (listener != null) {
			return ERROR_ENGINE_BUSY;
		}
		listener = recognizerListener;
		listener.onBeginOfSpeech();
		return 0;
	}

	public synchronized int writeAudio(byte[] buffer, int offset, int length) {
		return listener == null ? ERROR_NOT_LISTENING : 0;
	}

	/**
	 * 结束当前会话：onEndOfSpeech，再给出最后一个结果。此处不识别语音，结果中没有词。
	 * 没有会话时什么也不做。
	 */
	public void stopListening() {
		RecognizerListener ended;
		synchronized (this) {
			ended = listener;
			listener = null;
			if (ended == null) {
				return;
			}
			sn++;
		}
		ended.onEndOfSpeech();
		ended.onResult(new RecognizerResult("{\"sn\":" + sn + ",\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}"), true);
	}
}
