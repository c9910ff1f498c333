package com.beldetra.sdk.netaccess;

import com.beldetra.sdk.record.LyData;
import com.beldetra.sdk.util.SDKAppInit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*****************************************************
 *            NetTransfer
 *****************************************************
 * Posts the SDK's figures to the analysis service as a form and returns the reply's body.
 * A server that can't be reached gives the error's text, which is no JSON.
 */
public class NetTransfer {
	private static final String HANDWRITING_URL = "http://api.voicesdk.example/api.php";
	private static final int TIMEOUT = 15000;

	/**
	 * @param press comma list of averaged pressures
	 * @param speed comma list of averaged speeds
	 */
	public String detectUserHandWriting(String rc_type, String press, String speed) {
		Map<String, String> form = form("handwriting", SDKAppInit.AID);
		form.put("rc_type", rc_type);
		form.put("press", press);
		form.put("speed", speed);
		return post(HANDWRITING_URL, form);
	}

	public String uploadVoice(String url, String aid, LyData lyData, String rc_type) {
		Map<String, String> form = form("voice", aid);
		form.put("rc_type", rc_type);
		putLyData(form, lyData);
		return post(url, form);
	}

	public String detectChildCry(String url, String aid, LyData lyData, String birthday) {
		Map<String, String> form = form("childcry", aid);
		form.put("birthday", birthday);
		putLyData(form, lyData);
		return post(url, form);
	}

	/**
	 * @param buffer Base64 of 16-bit little-endian mono PCM
	 */
	public String reuploadVoice(String url, String buffer) {
		Map<String, String> form = form("reupload", SDKAppInit.AID);
		form.put("voice", buffer);
		return post(url, form);
	}

	private Map<String, String> form(String action, String aid) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("action", action);
		form.put("aid", aid);
		return form;
	}

	private void putLyData(Map<String, String> form, LyData lyData) {
		form.put("st", join(lyData.lyst));
		form.put("jz", join(lyData.lyjz));
		form.put("hz", join(lyData.lyhz));
		form.put("sp", join(lyData.lysp));
		form.put("pa", join(lyData.lypa));
		form.put("xd", join(lyData.lyxd));
	}

	private String join(List<Double> values) {
		StringBuilder sb = new StringBuilder();
		// a copy, since the recording thread may still add values
		for (Double value : values.toArray(new Double[0])) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(value);
		}
		return sb.toString();
	}

	private String post(String url, Map<String, String> form) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> field : form.entrySet()) {
				if (field.getValue() == null) {
					continue;
				}
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
			}
			return reply.toString("UTF-8");
		} catch (IOException e) {
			return e.toString();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
