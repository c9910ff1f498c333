/*
 * Callbacks that a recording session uses to report volume per frame, recording start and end, and
 * each result string.
 */
package com.beldetra.sdk.record;

public interface ChildCryListener {
	/**
	 * 当前音量回调
	 * 
	 * @param volume
	 *            音量，从低到高
	 */
	public void onVolumeChanged(int volume);

	/**
	 * 一段话开始录制回调
	 */
	public void onBeginOfSpeech();

	/**
	 * 一段话录制结束回调
	 */
	public void onEndOfSpeech();

	/**
	 * 本段语音识别结果回调
	 * 
	 * @param result
	 *            语音识别结果
	 */
	public void onVoiceResult(String result);

}
