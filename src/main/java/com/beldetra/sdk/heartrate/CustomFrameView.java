/*
 * Stacks a camera preview and a FaceRectView overlay in a FrameLayout, both built from the same
 * params map, and forwards the listener and face-resume flag to the camera view.
 */
package com.beldetra.sdk.heartrate;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Map;

/*****************************************************
 *            CustomFrameView
 *****************************************************
 */
public class CustomFrameView extends FrameLayout{
	
	CustomCameraView cmview;
	FaceRectView fce;


	public CustomCameraView getcmview() {		
		return cmview;
	}


	public FaceRectView getface() {
		return fce;
	}

	public void setEmoRateListener(EmoRateListener emoRateListener){
		cmview.setEmoRateListener(emoRateListener);
	}


	
	public CustomFrameView(Context context,Map params,String rc_type) {
		super(context);
		cmview = new CustomCameraView(context,params,rc_type);
		
		//强制使用320*480 分辨率
		cmview.getHolder().setFixedSize(320, 480);
		
		fce = new FaceRectView(context,params);
		// Width and height are cast to String and parsed, so whenever width is present, height
		// must be present as well.
		if (params.containsKey("width")) {
			int w=Integer.parseInt((String) params.get("width"));
			int h=Integer.parseInt((String)params.get("height"));
		addView(cmview, w, h);
		}
		else
		{
			addView(cmview);
		}
		// Added after the camera view, so the overlay is drawn over the preview.
		addView(fce);
		
	}
	
	public void setFaceResumeFlag(boolean faceResumeFlag){
		cmview.setFaceResumeFlag(faceResumeFlag);
	}

}
