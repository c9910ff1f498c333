package com.beldetra.sdk.heartrate;

import android.content.Context;
import android.view.View;

import java.util.Map;

// SKELETON: to be written by the heart-rate job
public class FaceRectView extends View {
	public FaceRectView(Context context, Map params) {
		super(context);
	}
}
