package com.beldetra.sdk;

/*****************************************************
 *            InitListener
 *****************************************************
 */
public interface InitListener {

	/**
	 * Called once the detector is created; 0 means success.
	 * @param code
	 */
	public void onInit(int code);
}
