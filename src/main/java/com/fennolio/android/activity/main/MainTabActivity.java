package com.fennolio.android.activity.main;

import android.os.Bundle;

import com.fennolio.android.R;

public class MainTabActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintab);
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}
}
