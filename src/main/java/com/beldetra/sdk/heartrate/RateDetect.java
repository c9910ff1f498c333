/*
 * Launches the heart-rate detection activity and relays results to one EmoRateListener held in a
 * static field, so the static stop methods and MsgHandler can reach it without the instance.
 * Parameters from setParameter travel to the activity as a SerializableMap under "map", with
 * rc_type as a separate extra. MsgHandler routes codes 110, 120 and 130 to monitor, to endDetect
 * plus closing the activity, and to onHeartRateValue.
 */
package com.beldetra.sdk.heartrate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.beldetra.sdk.InitListener;
import com.beldetra.sdk.util.SerializableMap;

import java.util.HashMap;
import java.util.Map;

/*****************************************************
 *            RateDetect
 *****************************************************
 */
public class RateDetect {


    private Context mContext;
    private InitListener emolistener;
    private static RateDetect sRatedetect=null;
    /**
     * Set by every startRateListening overload; the stop methods and MsgHandler use it, so a start
     * must come first.
     */
    private static EmoRateListener sEmoRateListener;
   
    SerializableMap myMap=new SerializableMap();
    private String rc_type  = null;

    /**
     * Constructor for Recognizer. 
     * Only inner call.
     */
    protected RateDetect(Context context, InitListener listener) {
    	mContext = context;
    	emolistener = listener;   	
    	// With the singleton below, the init callback fires once per process.
    	emolistener.onInit(0);
    }
    /**
     * Creat RateDetect instance
     * @param context
     * @param emoListener
     * @return
     */
    public synchronized static RateDetect createRecognizer(Context context, InitListener emoListener){
    	// Later calls return the first instance and ignore their arguments.
    	if(sRatedetect==null)
    		sRatedetect=new RateDetect(context, emoListener );
        return sRatedetect;
    }
    /**
     * set object Parameter.
     * @param key
     * @param value
     */
    public void setParameter(String key, Object value){
    	// Each call adds its key and value to those set before (a key set again takes the new
    	// value), and all of them are sent to the activity.
    	Map<String, Object> params = new HashMap<String, Object>(); 
    	if (myMap.getMap() != null)
    		params.putAll(myMap.getMap());
    	params.put(key, value);   
        myMap.setMap(params); 
     
    }

    // 启动心率检测界面
    public void startRateListening(EmoRateListener emoRateListener) {
    	sEmoRateListener =emoRateListener;
		Intent intent=new Intent(mContext, FacedetectActivity.class);
		Bundle bundle = new Bundle();  		               
        bundle.putSerializable("map", myMap); 
        intent.putExtras(bundle);  
		// rc_type is null unless set earlier through the overload that takes it.
		intent.putExtra("rc_type", rc_type);
		mContext.startActivity(intent);
    }
    
    // 使用指定的界面启动心率检测
    public <T> void startRateListening(EmoRateListener emoRateListener, Class<T> activity) {
    	sEmoRateListener =emoRateListener;
		Intent intent=new Intent(mContext, activity);
		Bundle bundle = new Bundle();  		               
        bundle.putSerializable("map", myMap); 
        intent.putExtras(bundle);  
		intent.putExtra("rc_type", rc_type);
		mContext.startActivity(intent);
    }
    
    /**
     * BeginDetect heart rate
     * @param rc_type 
     * @param emoRateListener
     */    
    public void startRateListening(EmoRateListener emoRateListener, String rc_type) {
    	this.rc_type = rc_type;
    	// rc_type stays in the field, so later calls of the other overloads send the same value.
    	startRateListening(emoRateListener);
    }
    /**
     * StopDetect heart rate
     * @param result
     */
    public static void stopRateListening(String result) {
    	sEmoRateListener.endDetect(result);
		// Closes the activity through FacedetectActivity's static detect field; the two-argument
		// form closes a caller-given activity instead.
		FacedetectActivity.detect.finish();
    }
    /**
     * StopDetect heart rate
     * @param result
     * @param detect Activity
     */
    public static void stopRateListening(String result, Activity detect) {
    	sEmoRateListener.endDetect(result);
		detect.finish();
    }
    
    static class MsgHandler extends Handler{
    	private String TAG="MsgHandler";
    	
    	/**
    	 * Messages are handled on the given looper's thread, so the listener callbacks run there.
    	 */
    	public MsgHandler(Looper looper) {
    		super(looper);
    	}
		@Override
		public void handleMessage(Message msg) {		
			switch (msg.what) {
			case 110:
				Log.i(TAG,
						"[H_TID:" + Thread.currentThread().getId()
								+ "] Get TASK_BEGINOBJ IS :" + msg.obj + "\n");
				if (msg.obj != null) {
					// obj must be a Double here; a null obj is skipped.
					double msginter = (Double) msg.obj;
					sEmoRateListener.monitor(msginter);
				}
				break;
			case 120:
				String result = (String) msg.obj;
				stopRateListening(result);
				break;
			case 130:
				double heartRate = (Double) msg.obj;
				// The cast truncates, e.g. 72.9 reports 72.
				sEmoRateListener.onHeartRateValue((int) heartRate);
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}	
    	
    }
    
}
