package com.fennolio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolio.android.R;

/**
 * 顶部导航栏：左侧图片、标题、右侧文字
 */
public class TopNavLayout extends LinearLayout {
	private ImageView leftImg;
	private TextView titleTxt;
	private TextView rightTxt;

	public TopNavLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.common_top_nav, this);
		leftImg = (ImageView) findViewById(R.id.tobNavLeftImg);
		titleTxt = (TextView) findViewById(R.id.titleTxt);
		rightTxt = (TextView) findViewById(R.id.tobNavRightTxt);
	}

	public void setTitltTxt(int resId) {
		titleTxt.setText(resId);
	}

	public void setLeftImgSrc(int resId) {
		leftImg.setImageResource(resId);
	}

	public void setRightTxt(int resId) {
		rightTxt.setText(resId);
	}

	public void setLeftImgOnClick(OnClickListener listener) {
		leftImg.setOnClickListener(listener);
	}

	public void setRightTxtOnClick(OnClickListener listener) {
		rightTxt.setOnClickListener(listener);
	}
}
