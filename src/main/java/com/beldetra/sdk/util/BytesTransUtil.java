package com.beldetra.sdk.util;

/**
 * 音频数据格式转换
 */
public class BytesTransUtil {
	private static BytesTransUtil instance = null;

	public static synchronized BytesTransUtil getInstance() {
		if (instance == null) {
			instance = new BytesTransUtil();
		}
		return instance;
	}

	/**
	 * 16位采样转为小端字节
	 */
	public byte[] Shorts2Bytes(short[] s) {
		byte[] bytes = new byte[s.length * 2];
		for (int i = 0; i < s.length; i++) {
			bytes[2 * i] = (byte) s[i];
			bytes[2 * i + 1] = (byte) (s[i] >> 8);
		}
		return bytes;
	}
}
