package com.beldetra.sdk.record;

import java.util.ArrayList;
import java.util.List;

/**
 * 一段录音的特征数据，由 NetTransfer 上传
 */
public class LyData {
	/** 声强峰值 */
	public List<Double> lyst = new ArrayList<Double>();
	/** 声强节奏 */
	public List<Double> lyjz = new ArrayList<Double>();
	/** 频率 */
	public List<Double> lyhz = new ArrayList<Double>();
	/** 语速 */
	public List<Double> lysp = new ArrayList<Double>();
	/** 停顿 */
	public List<Double> lypa = new ArrayList<Double>();
	/** 频率间隔 */
	public List<Double> lyxd = new ArrayList<Double>();

	public void getLyst(double value) {
		lyst.add(value);
	}

	public void getLyjz(double value) {
		lyjz.add(value);
	}

	public void getLyhz(double value) {
		lyhz.add(value);
	}

	public void getLysp(double value) {
		lysp.add(value);
	}

	public void getLypa(double value) {
		lypa.add(value);
	}

	public void getLyxd(double value) {
		lyxd.add(value);
	}

	public void clearall() {
		lyst.clear();
		lyjz.clear();
		lyhz.clear();
		lysp.clear();
		lypa.clear();
		lyxd.clear();
	}
}
