package com.fennolio.android.activity.device;

import android.os.Bundle;

import com.fennolio.android.R;
import com.fennolio.android.activity.main.BaseActivity;

public class SearchDeviceActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_device_for_m1);
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}
}
