package com.beldetra.sdk.heartrate;

/*****************************************************
 *            EmoRateListener
 *****************************************************
 */
public interface EmoRateListener {

	/**
	 * begin detect
	 */
	public void beginDetect();
	/**
	 * Monitor
	 */
	public void monitor(double monitor);
	/**
	 * heart rate value
	 */
	public void onHeartRateValue(int heartRateValue);
	
	/**
	 * stop detect  
	 * @param result
	 */
	public void endDetect(String result);
	
}
