package com.beldetra.sdk.record;

/**
 * 说话声音情绪识别相关接口
 *
 */
public interface SpeechEmotionListener {
    /**
     * 音量变化
     */
    void onVolumeChanged(int i);

    /**
     * 开始说话
     */
    void onBeginOfSpeech();

    /**
     * 结束说话
     */
    void onEndOfSpeech();
    /**
     * 情绪分析结果
     */
    void onEmotionResult(String result);
    /**
     * 语义识别结果
     */
    void onSpeechResult(String speechtext);
}
