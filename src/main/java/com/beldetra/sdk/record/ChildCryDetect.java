/*
 * Keeps one shared recognizer that starts and stops ChildCryTask recording sessions and passes
 * their results to a ChildCryListener. createRecognizer must be called first, because it builds
 * the single instance and stores the Context that every new task receives. A task sends its
 * results to MsgVoiceHandler, which runs on the task's own looper thread. The handler reads the
 * static listener that startListening sets, so onVoiceResult runs on that thread and not on the UI
 * thread. reAnalysisVoice is a separate synchronous path: it uploads the audio data it is given
 * and reshapes the server reply into a flat JSON string.
 */
package com.beldetra.sdk.record;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.beldetra.sdk.InitListener;
import com.beldetra.sdk.netaccess.NetTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildCryDetect {

	/**
	 * The single shared instance; it is assigned only inside createRecognizer and only while it is
	 * still null.
	 */
	private static ChildCryDetect emodetect = null;
	private InitListener emolistener = null;
	static Context sContext;
	ChildCryTask rts;
	/**
	 * Static so that MsgVoiceHandler, which has no reference to the detector, can reach the
	 * listener most recently passed to startListening.
	 */
	static ChildCryListener emotionlistener;
	private String birthday = null;
	private boolean isRecord = false;

	protected ChildCryDetect(Context context, InitListener emoListener) {

		emolistener = emoListener;
		// onInit(0) is called synchronously while the object is built, so only the first
		// createRecognizer call ever reaches a listener.
		emolistener.onInit(0);

	}

	public static synchronized ChildCryDetect createRecognizer(
			Context context, InitListener emoListener) {
		// Later calls return the existing instance and ignore their listener argument, but they
		// still replace sContext, so the next task uses the newest Context.
		if (null == emodetect) {
			emodetect = new ChildCryDetect(context, emoListener);
		}
		sContext = context;

		return emodetect;
	}

	static class MsgVoiceHandler extends Handler {
		private String TAG = "MsgVoiceHandler";

		public MsgVoiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1201 is the code ChildCryTask uses for every report; obj must be a String or the
			// cast below throws.
			case 1201: {

				Log.i(TAG, "[H_TID:" + Thread.currentThread().getId()
						+ "] Get TASK_BEGINOBJ IS :" + msg.obj + "\n");
				String result = (String) msg.obj;
				emotionlistener.onVoiceResult(result);
			}

				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	}

	/**
	 * 传入音频数据进行识别
	 * 
	 * @param voicebuffer
	 *            音频数据
	 * @return 返回识别结果JSON数据
	 */
	public String reAnalysisVoice(String voicebuffer) {

		NetTransfer net = new NetTransfer();
		// The reply is flattened: only the selected fields of the nested result are copied into a
		// new object, together with resultcode and servertime.
		String retstr = net.reuploadVoice("https://api.sdk-vendor.example/api.php", voicebuffer);
		JSONObject respone = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(retstr);
			String resultcode = jsonObject.getString("resultcode");
			String servertime = jsonObject.getString("servertime");

			// With resultcode "200", the result field holds a JSON string that is parsed a second
			// time to reach rc_main, result_id and rc_main_value.
			if (resultcode.equals("200")) {

				String result = jsonObject.getString("result");
				JSONObject json1 = new JSONObject(result);

				respone.put("rc_main", json1.getString("rc_main"));

				respone.put("result_id", json1.getString("result_id"));
				respone.put("rc_main_value", json1.getString("rc_main_value"));

			} else {

				respone.put("reason", jsonObject.getString("reason"));
				Log.i("RESULTTAG", jsonObject.getString("reason"));

			}
			respone.put("resultcode", resultcode);
			respone.put("servertime", servertime);

			retstr = respone.toString();
			Log.i("recordtask", jsonObject.optString("reason"));
		} catch (JSONException e) {

			// Any parse failure, including a reply that is not JSON, yields resultcode "20012"
			// with the exception message; servertime is then the local time in milliseconds,
			// stored as a number.
			JSONObject jsonret = new JSONObject();
			try {
				jsonret.put("resultcode", "20012");
				jsonret.put("reason", e.getMessage());
				jsonret.put("servertime", System.currentTimeMillis());
				retstr = jsonret.toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return retstr;
	}

	/**
	 * 停止录音
	 */
	public void stopListening() {
		try {
			// Cancelling the task runs its onCancelled, which starts the final upload and the
			// report of the result.
			if (null != rts) {
				rts.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopRateListening() {

	}

	/**
	 * 开始录音
	 * 
	 * @param childCrylistener
	 *            语音录制的监听类
	 */
	private int startListening(ChildCryListener childCrylistener) {

		this.emotionlistener = childCrylistener;
		if (null != rts) {
			// 上一次未结束录音时重新录音
			if(rts.getStatus() != AsyncTask.Status.FINISHED){
			rts.cancel(true);
			}
		}
		// Each session gets a new task built from the Context stored by createRecognizer, the
		// stored birthday and the stored isRecord flag.
		rts = new ChildCryTask(sContext, emotionlistener,birthday, isRecord);
		rts.execute();
		return 0;
	}
	/**
	 * 开始录音
	 * @param childCrylistener 监听类
	 * @param birthday 宝宝出生日期
	 * @return 成功返回0
	 */
	public int startListening(ChildCryListener childCrylistener,String birthday) {
		// The birthday stays on the shared instance and is reused by every later session until it
		// is replaced.
		this.birthday=birthday;
		return startListening(childCrylistener);
	}

	public int startRateListening(ChildCryListener emotionlistener) {

		return 0;
	}

}
