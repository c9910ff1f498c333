package com.beldetra.sdk.heartrate;

import android.app.Activity;
import android.os.Bundle;

import com.beldetra.sdk.util.SerializableMap;

import java.util.HashMap;
import java.util.Map;

/*****************************************************
 *            FacedetectActivity
 *****************************************************
 * The SDK's own detection screen, opened by RateDetect.startRateListening.
 */
public class FacedetectActivity extends Activity {
	/** RateDetect finishes the screen through this field once the result is in. */
	public static FacedetectActivity detect;

	private CustomFrameView customFrameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detect = this;
		// 未调用 setParameter 时 map 为空
		SerializableMap map = (SerializableMap) getIntent().getSerializableExtra("map");
		Map params = map == null ? null : map.getMap();
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		customFrameView = new CustomFrameView(this, params, getIntent().getStringExtra("rc_type"));
		setContentView(customFrameView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		customFrameView.setFaceResumeFlag(true);
	}

	@Override
	protected void onPause() {
		customFrameView.setFaceResumeFlag(false);
		super.onPause();
	}
}
