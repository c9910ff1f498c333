/*
 * Turns touch events into a series of averaged pressure and speed samples, one for each stretch of
 * path longer than minDistance. It reports each sample to a HandWritingListener as it is made. On
 * endDetect it uploads the whole series as two comma-separated strings and hands a reshaped JSON
 * reply back to the listener. Calls go createRecognizer, then prepareDetect, which sets the
 * listener used while collecting, then collectHandwriting for every MotionEvent, then endDetect.
 * pressureList and velocityList are shared between the collecting thread and the upload, guarded
 * by synchronized(this).
 */
package com.beldetra.sdk.handwriting;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.beldetra.sdk.InitListener;
import com.beldetra.sdk.netaccess.NetTransfer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*****************************************************
 *            HandWritingDetect
 *****************************************************
 */
public class HandWritingDetect {
	/**
	 * pressureList and velocityList each gain one entry per sample inside the same lock, so they
	 * stay the same length and index i in both belongs to one sample; the upload loop in endDetect
	 * reads them by a shared index.
	 */
	private List<Float> pressureList = new ArrayList<Float>();
	private List<Float> velocityList = new ArrayList<Float>();
	/**
	 * Obtained on the first ACTION_DOWN and cleared on later ones, then recycled and set to null
	 * on ACTION_UP or ACTION_CANCEL.
	 */
	private VelocityTracker vt = null;
	/**
	 * Path length, in MotionEvent pixel coordinates, that a segment must exceed before its
	 * readings become one sample.
	 */
	private int minDistance=20;
	/**
	 * Raw readings of the segment now being drawn; replaced by fresh lists after each sample and
	 * at the end of a stroke.
	 */
	private List<Float> tmpPressureList = new ArrayList<Float>();
	private List<Float> tmpVelocityList = new ArrayList<Float>();

	/**
	 * x and y hold the last touch position; d holds the path length since the last sample.
	 */
	private float x=0, y=0, d=0;
	private String rc_type;
    private Context mContext;
    private InitListener emolistener;
    private HandWritingListener mHandWritingListener;
    private static HandWritingDetect mHandWritingDetect=null;

    /**
     * Constructor for Recognizer. 
     * Only inner call.
     */
    protected HandWritingDetect(Context context, InitListener listener) {
    	mContext = context;
    	emolistener = listener;  
    	// Called synchronously here, so with the singleton below the init callback fires once per
    	// process.
    	emolistener.onInit(0);
    }
    /**
     * Creat HandWritingDetect instance
     * @param context
     * @param emoListener
     * @return
     */
    public synchronized static HandWritingDetect createRecognizer(Context context, InitListener emoListener){
    	// Later calls return the first instance and ignore their context and listener.
    	if(mHandWritingDetect ==null)
    		mHandWritingDetect =new HandWritingDetect(context, emoListener );
        return mHandWritingDetect;
    }
    /**
     * Begin detect
     * @param handWritingListener HandWritingListener
     * @param rc_type String
     */
    public void prepareDetect(HandWritingListener handWritingListener, String rc_type){
    	   	
    	this.rc_type = rc_type;
    	mHandWritingListener=handWritingListener;
    	// Runs on the caller's thread before any collection starts.
    	handWritingListener.beginDetect();
    }
	/**
	 * End detect
	 */
	public void endDetect(){
		// The samples so far go to this upload; strokes collected during it start the next one.
		final List<Float> pressures;
		final List<Float> velocities;
		synchronized (this) {
			pressures = pressureList;
			velocities = velocityList;
			pressureList = new ArrayList<Float>();
			velocityList = new ArrayList<Float>();
		}
		// Building the strings and uploading run on a new thread, so the listener's endDetect is
		// called on that thread, not the caller's.
		new Thread(new  Runnable  ()  {  
	        @Override  
	        public  void run() {  
	        	 String data_press = "";
		    	 String data_speed = "";
		    	 // Example: pressures [0.5, 0.6] build "0.5,0.6," and the trailing comma is cut
		    	 // below; with no samples both strings stay empty and are sent empty.
		    	 for(int i=0;i<pressures.size();i++){ 
		    		data_press = data_press+pressures.get(i)+","; 
		    		data_speed = data_speed+velocities.get(i)+",";
		    	 }
		    	 // Only trimmed when non-empty, since substring on an empty string would ask for a
		    	 // negative end index.
		    	 if(!data_press.equals("")){
		    		 data_press =  data_press.substring(0,data_press.length()-1);
		    	 	 data_speed =  data_speed.substring(0,data_speed.length()-1);
		    	 }
		    	 Log.e("data_press",data_press);
		    	 Log.e("data_speed",data_speed);
		     	 NetTransfer netTransfer=new NetTransfer();
		     	 // Sends the rc_type stored by the latest prepareDetect.
		     	 String result=netTransfer.detectUserHandWriting(rc_type,data_press,data_speed);
		     	 result = getEmo(result);
		     	 mHandWritingListener.endDetect(result);
	        }  
	     }).start();  	
	}
	/**
	 * get result
	 * @param result
	 * @return
	 */
	private String getEmo(String result){
		// On resultcode "200" the "result" field is itself a JSON string, parsed again and three
		// fields copied; otherwise only "reason" is copied. resultcode and servertime are added in
		// both cases. Any JSONException, such as an unparsable reply or a missing key, gives a
		// replacement object with resultcode "20012", the exception message and the local time in
		// milliseconds. If building that object also fails, the result is the empty string.
		JSONObject respone = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(result);
			String resultcode =  jsonObject.getString("resultcode");			
			String servertime = jsonObject.getString("servertime");					
			if(resultcode.equals("200")){
				result =  jsonObject.getString("result");
				JSONObject json = new JSONObject(result);
				respone.put("rc_main", json.getString("rc_main"));
				respone.put("result_id",json.getString("result_id"));
				respone.put("rc_main_value",json.getString("rc_main_value"));		
			} else {
				respone.put("reason",jsonObject.getString("reason"));	
				Log.i("RESULTTAG", jsonObject.getString("reason"));
			}			
			respone.put("resultcode",resultcode );
			respone.put("servertime", servertime);		
			result =  respone.toString();			
		} catch (JSONException e) {
			JSONObject jsonret=new JSONObject();
			result = "";
			try {
				jsonret.put("resultcode", "20012");
				jsonret.put("reason", e.getMessage());
				jsonret.put("servertime", System.currentTimeMillis());
				result = jsonret.toString();
			} catch (JSONException e1) {}			
		}
		 return result;
	}
	/**
	 * Colect Handwriting
	 * @param event
	 */
	public void collectHandwriting(MotionEvent event) {
			
		    // The raw action is compared, so secondary-pointer down and up actions match no case
		    // and are ignored.
		    switch (event.getAction() ) {
		        case MotionEvent.ACTION_DOWN:
		            // A new stroke restarts the path length and start point, so the first move is
		            // measured from the touch-down position.
		            d=0;
		            x=event.getX();
		            y=event.getY();
		            if(vt == null){
		                vt = VelocityTracker.obtain();
		            }else{
		                vt.clear();
		            }
		            vt.addMovement(event);
		            break;            
		        case MotionEvent.ACTION_MOVE:
		            vt.addMovement(event);
		            // 1000 gives velocities in pixels per second.
		            vt.computeCurrentVelocity(1000);
		            float vtx = vt.getXVelocity();
		            float vty = vt.getYVelocity();
		            
		            float tmppressureData = event.getPressure();
		            // Readings below 0.00099 count as 0, and readings above 1 are skipped while
		            // that move's speed is still kept, so the two temporary lists can differ in
		            // length; each is averaged on its own.
		            if(tmppressureData<0.00099){
		            	tmppressureData=0f;
		            }
		            if(tmppressureData<=1 && tmppressureData>=0)
		            {
		            	Log.e("pressure",tmppressureData+"");
		            	tmpPressureList.add(tmppressureData);
		            }
		            // Speed is the magnitude of the velocity vector, e.g. vx 300 and vy 400 give
		            // 500 pixels per second.
		            tmpVelocityList.add((float) Math.sqrt(vtx*vtx+vty*vty));
		            
		            float dx = event.getX()-x;
		            float dy = event.getY()-y;
		            
		            // Example: a move from (0,0) to (12,16) adds 20, which does not exceed
		            // minDistance, so the next move of any length produces the sample.
		            d += Math.sqrt(dx*dx+dy*dy);
		            // d restarts on ACTION_DOWN and after each sample, so a sample comes every
		            // minDistance of path.
		            if(d>minDistance){
		                
		                float tmpPressure=onAverage(tmpPressureList);
		                float tmpAverageSpeed=onAverage(tmpVelocityList);
		                
		                synchronized (this) {
		                	pressureList.add(tmpPressure);
		                	velocityList.add(tmpAverageSpeed);
		                }
		                // Listener callbacks run on the event-delivering thread, after the sample
		                // is stored.
		                mHandWritingListener.onPressureChanged(tmpPressure);
		                mHandWritingListener.onSpeedChanged(tmpAverageSpeed);		                
		                tmpPressureList = new ArrayList<Float>();
		                tmpVelocityList = new ArrayList<Float>();
		                d=0;
		            }
		            x=event.getX();
		            y=event.getY();
		            break;            
		        // Falls through, so a lift is handled the same as a cancel.
		        case MotionEvent.ACTION_UP:

		        case MotionEvent.ACTION_CANCEL:
		            try{
		                vt.recycle();
		                vt = null;
		            }catch(Exception e)
		            {
		            	
		            }
		            // Readings of an unfinished segment, under minDistance since the last sample,
		            // are dropped rather than averaged.
		            tmpPressureList = new ArrayList<Float>();
	                tmpVelocityList = new ArrayList<Float>();
		            
		            break;
		    }
		  
	}
	/**
	 * get average data
	 * @param tmp
	 * @return
	 */
	private float onAverage(List<Float> tmp){
		// An empty list, e.g. every pressure of the segment above 1, averages to 0, not NaN.
		float t=0;
        int len = tmp.size();
        if(len==0){
        	return 0;
        }
        for(int i=0;i<len;i++){
            t += tmp.get(i);
        }
        // Example: readings [0.4, 0.6] average to 0.5.
        t = t/len;
        return t;
	}
	
}
