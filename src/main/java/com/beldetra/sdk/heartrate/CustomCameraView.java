package com.beldetra.sdk.heartrate;

import android.content.Context;
import android.view.SurfaceView;

import java.util.Map;

// SKELETON: to be written by the heart-rate job
public class CustomCameraView extends SurfaceView {
	public CustomCameraView(Context context, Map params, String rc_type) {
		super(context);
	}

	public void setEmoRateListener(EmoRateListener emoRateListener) {
	}

	public void setFaceResumeFlag(boolean faceResumeFlag) {
	}
}
