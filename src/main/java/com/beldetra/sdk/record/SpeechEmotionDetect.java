/*
 * Singleton entry point to emotion detection: createRecognizer builds one instance and records the
 * latest context, startListening cancels any unfinished task and runs a new SpeechEmotionTask, and
 * stopListening cancels it. Results arrive through MsgVoiceHandler, which passes message 1201 to
 * onEmotionResult and 1301 to onSpeechResult of the static listener. reAnalysisVoice uploads a
 * caller-supplied string and reformats the reply.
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

public class SpeechEmotionDetect {
	/**
	 *定义InitListener的变量emolistener
	 */
	private InitListener emolistener = null;
	 /**
	  * Reports initialisation as done (0) right away.
	  */
	 protected SpeechEmotionDetect(Context context, InitListener initListener) {
		 emolistener = initListener;
		 initListener.onInit(0);
	 }
	 static Context sContext = null;
	 SpeechEmotionTask rts;
 /**
  * 使用synchronized是为了保证器在多线程环境下的正确使用
  * @param context
  * @param initListener
  * @return
  */
	 private static SpeechEmotionDetect emodetect = null;
	 /**
	  * Later calls return the existing instance and ignore their listener, but always replace
	  * sContext.
	  */
	 public static synchronized SpeechEmotionDetect createRecognizer(Context context, InitListener initListener)
	 {
		if(emodetect == null)
			emodetect = new SpeechEmotionDetect(context, initListener);
	    sContext=context;
	    return emodetect;
	 }
	 /**
	  * Same reply format as the recording upload: "200" keeps the result fields, other codes keep
	  * reason, and parse errors become "20012".
	  */
	 public String reAnalysisVoice(String buff) {
		 NetTransfer net = new NetTransfer();
		String retstr = net.reuploadVoice("https://api.voicesdk.example/api.php", buff);
		JSONObject respone = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(retstr);
			String resultcode = jsonObject.getString("resultcode");
			String servertime = jsonObject.getString("servertime");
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
         public void stopListening()
         {
        	 try {
        		 if (rts!=null) {
					rts.cancel(true);
				}
        		 
			} catch (Exception e) {
				e.printStackTrace();
			}
         }
	 /**
	  * Shared by every handler and replaced on each startListening, so late results from an
	  * earlier task reach the newest listener.
	  */
	 static SpeechEmotionListener emotionlistener;
	 static class MsgVoiceHandler extends Handler
	 {
		 private String TAG = "MsgVoiceHandler";
		public MsgVoiceHandler(Looper looper) {
			super(looper);
		}
		public void handleMessage(Message message)
		 {
			   switch (message.what)
			   {
			   case 1201:
				   String result = (String) message.obj;
				   emotionlistener.onEmotionResult(result);	
				   break;
			   case 1301:
				   String result2 = (String) message.obj;
				   emotionlistener.onSpeechResult(result2);	
				   break;
           }
			   super.handleMessage(message);
		 }
	 }
	 private String rc_type = null;
	 private boolean isRecord = false;
	 private String xfappid;
	 /**
	  * The stored options also apply to later calls of the one-argument overload.
	  */
	 public int startListening(SpeechEmotionListener speechEmotionListener, String rc_type, boolean isRecord,String xfappid)
	 {
		 this.rc_type = rc_type;
		 this.isRecord = isRecord;
		 this.xfappid = xfappid;
		 return this.startListening(speechEmotionListener);
	 }
	 public int startListening(SpeechEmotionListener speechEmotionListener)
	 {
		 emotionlistener = speechEmotionListener;
		 // Only one task runs at a time; an unfinished one is cancelled first.
		 if (rts != null && rts.getStatus() != AsyncTask.Status.FINISHED) {
			rts.cancel(true);
		 }
		 rts = new SpeechEmotionTask(sContext, speechEmotionListener,rc_type,isRecord,xfappid);
		 rts.execute();
         return 0;
	 }
}
