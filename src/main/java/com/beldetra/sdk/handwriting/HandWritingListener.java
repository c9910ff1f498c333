package com.beldetra.sdk.handwriting;

/*****************************************************
 *            HandWritingListener
 *****************************************************
 */
public interface HandWritingListener {

	/**
	 * Begin peopareDetect
	 */
	public void beginDetect();
	/**
	 * Monitor
	 */
	public void onPressureChanged(float pressure);
	/**
	 * Monitor
	 */
	public void onSpeedChanged(float speed);
	/**
	 * End detect  
	 * @param result
	 */
	public void endDetect(String result);
}
