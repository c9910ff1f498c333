/*
 * Builds a heart-rate screen in code: a camera frame, a looping loading animation with a localized
 * "Testing..." label, and a countdown label across the top that starts hidden. A java.util.Timer
 * ticks once a second and posts to mHandler, which decrements mCount and, on the first tick, swaps
 * the loading row for the countdown. The host calls onStart, which creates the timer, before
 * startCountDown. pauseCountDown and restartCountDown hold and resume the count.
 */
package com.beldetra.sdk.heartrate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldetra.sdk.util.DisplayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*****************************************************
 *            HeartRateView
 *****************************************************
 */
public class HeartRateView extends LinearLayout {

	private Context mContext;

	CustomFrameView customFrameView;

	private LinearLayout loadingLayout;

	public ImageView loadingView;

	String user;
	String platform;
	String name;

	/**
	 * Read by the timer task on every tick; while true, ticks post nothing and mCount stays put.
	 */
	private boolean mIsPause = false;

	/**
	 * Decremented once per tick, so from 30 the labels shown run 29 down to 0; later ticks keep
	 * decrementing but change nothing on screen.
	 */
	private int mCount = 30;// 默认30秒
	private Timer mTimer = null;

	private TextView countDownTV;

	private AnimationDrawable animationDrawable;
	private String rc_type=null;

	/**
	 * Created with the no-argument constructor, the handler binds to the Looper of the thread that
	 * builds the view, so label changes run there even though the Timer fires on its own thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mCount--;
			if (mCount >= 0) {
				// 检测中
				if (countDownTV.getVisibility() == INVISIBLE) {
					countDownTV.setVisibility(VISIBLE);
					loadingLayout.setVisibility(GONE);
				}
				String countDown = "";
				// Pads one-digit counts, e.g. 9 shows "00:00:09" and 12 shows "00:00:12".
				if (mCount >= 10) {
					countDown += ("00:00:" + String.valueOf(mCount));
				} else {
					countDown += ("00:00:0" + String.valueOf(mCount));
				}
				countDownTV.setText(countDown);
			}
		}
	};

	public void setEmoRateListener(EmoRateListener emoRateListener){
		customFrameView.setEmoRateListener(emoRateListener);
	}
	
	public HeartRateView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public void initView() {

		RelativeLayout rootLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);

		LinearLayout cameraLayout = new LinearLayout(mContext);
		RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		cameraLayout.setLayoutParams(cameraParams);
		cameraLayout.setOrientation(LinearLayout.VERTICAL);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("front_camera", 1);
		// rc_type is still null when initView runs, so the frame view receives null; params
		// carries no "width", so the camera view is added at its default size.
		customFrameView = new CustomFrameView(mContext , params,rc_type);
		customFrameView.setFaceResumeFlag(true);
		cameraLayout.addView(customFrameView);
		
		rootLayout.addView(cameraLayout);

		loadingLayout = new LinearLayout(mContext);

		// The loading row is one sixth of the screen height; the countdown row below is one fifth.
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getResources()
				.getDisplayMetrics().heightPixels / 6);
		loadingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		loadingLayout.setLayoutParams(loadingParams);
		loadingLayout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView mLoadingIV = new ImageView(mContext);
		mLoadingIV
				.setLayoutParams(new LayoutParams(DisplayUtil.dip2px(mContext,
						20), LayoutParams.MATCH_PARENT));
		animationDrawable = new AnimationDrawable();
		List<Drawable> drawables = getDrawables();
		for (Drawable drawable : drawables) {
			// Each frame shows for 80 ms, so ten loaded frames make an 800 ms loop.
			animationDrawable.addFrame(drawable, 80);
		}
		animationDrawable.setOneShot(false);
		mLoadingIV.setImageDrawable(animationDrawable);
		loadingLayout.addView(mLoadingIV);

		LinearLayout.LayoutParams mLoadingParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mLoadingParams.leftMargin = DisplayUtil.dip2px(mContext, 10);
		TextView mLoadingTV = new TextView(mContext);
		mLoadingTV.setLayoutParams(mLoadingParams);
		mLoadingTV.setGravity(Gravity.CENTER_VERTICAL);
		mLoadingTV.setTextColor(Color.parseColor("#ffff0000"));
		mLoadingTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DisplayUtil.dip2px(mContext, 16));
		if (DisplayUtil.isZh(mContext)) {
			mLoadingTV.setText("正在检测...");
		} else {
			mLoadingTV.setText("Testing...");
		}
		loadingLayout.addView(mLoadingTV);

		rootLayout.addView(loadingLayout);

		countDownTV = new TextView(mContext);

		RelativeLayout.LayoutParams countDownParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources()
				.getDisplayMetrics().heightPixels / 5);
		countDownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		countDownTV.setLayoutParams(countDownParams);
		countDownTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DisplayUtil.dip2px(mContext, 20));
		countDownTV.setTextColor(Color.parseColor("#ffff0000"));
		countDownTV.setGravity(Gravity.CENTER);

		countDownTV.setVisibility(View.INVISIBLE);
		rootLayout.addView(countDownTV);

		addView(rootLayout);

	}

	/**
	 * Loads icon_loading_1.png to icon_loading_10.png from assets; an IOException ends the loop,
	 * so the animation keeps only the frames read before the failing file.
	 */
	private List<Drawable> getDrawables() {
		List<Drawable> drawables = new ArrayList<Drawable>();
		try {
			AssetManager assetManager = mContext.getAssets();
			for (int i = 1; i <= 10; i++) {
				InputStream in = assetManager.open("icon_loading_" + i + ".png");
				drawables.add(new BitmapDrawable(getResources(), in));
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawables;
	}

	public void startCountDown() {
		// Does nothing unless a timer exists, which onStart or restartCountDown creates.
		if (mTimer != null) {
			// The first tick fires at once (delay 0), then every 1000 ms.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!mIsPause) {
						mHandler.sendEmptyMessage(0x123);
					}
				}
			}, 0, 1000);
		}
	}

	public void pauseCountDown() {
		mIsPause = true;
		if (mTimer != null) {
			// A cancelled Timer cannot schedule again, which is why restartCountDown creates a new
			// one.
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void restartCountDown() {
		if (mIsPause) {
			mTimer = new Timer();
			mIsPause = false;
			startCountDown();
		}
	}

	public void onStart() {
		if (animationDrawable != null) {
			animationDrawable.start();
		}
		customFrameView.setFaceResumeFlag(true);
		
		mTimer = new Timer();
	}

	public void onPause() {
		// Leaves mIsPause false, so restartCountDown does nothing after this; a later onStart
		// makes a fresh timer, which then needs startCountDown.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void onBackPressed() {
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		// The countdown timer is left running here.
		customFrameView.setFaceResumeFlag(false);
	}
}
