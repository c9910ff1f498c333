package com.beldetra.sdk.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 将原始 PCM 录音（16位单声道）转为 WAV 文件
 */
public class RecordUtil implements Runnable {
	private String rawPath;
	private String wavPath;
	private int sampleRate;
	private int bufferSize;

	public RecordUtil(String rawPath, String wavPath, int sampleRate, int bufferSize) {
		this.rawPath = rawPath;
		this.wavPath = wavPath;
		this.sampleRate = sampleRate;
		this.bufferSize = bufferSize;
	}

	@Override
	public void run() {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(rawPath);
			out = new FileOutputStream(wavPath);
			long dataLength = in.getChannel().size();
			out.write(wavHeader(dataLength));
			byte[] buffer = new byte[bufferSize * 2];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 44字节的 WAV 文件头
	private byte[] wavHeader(long dataLength) {
		int channels = 1;
		int bits = 16;
		long byteRate = (long) sampleRate * channels * bits / 8;
		byte[] header = new byte[44];
		writeText(header, 0, "RIFF");
		writeInt(header, 4, dataLength + 36);
		writeText(header, 8, "WAVE");
		writeText(header, 12, "fmt ");
		writeInt(header, 16, 16);
		header[20] = 1; // PCM
		header[22] = (byte) channels;
		writeInt(header, 24, sampleRate);
		writeInt(header, 28, byteRate);
		header[32] = (byte) (channels * bits / 8);
		header[34] = (byte) bits;
		writeText(header, 36, "data");
		writeInt(header, 40, dataLength);
		return header;
	}

	private static void writeText(byte[] header, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			header[offset + i] = (byte) text.charAt(i);
		}
	}

	private static void writeInt(byte[] header, int offset, long value) {
		for (int i = 0; i < 4; i++) {
			header[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
