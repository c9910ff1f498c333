package com.beldetra.sdk.heartrate;

import android.app.Activity;

// SKELETON: to be written by the heart-rate job
public class FacedetectActivity extends Activity {
	public static FacedetectActivity detect;
}
