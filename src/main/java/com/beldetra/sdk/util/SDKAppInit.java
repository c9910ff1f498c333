package com.beldetra.sdk.util;

/*****************************************************
 *            SDKAppInit
 *****************************************************
 * Settings that the calling app sets before it starts a detector.
 */
public class SDKAppInit {
	/** The app's id, sent with each upload. */
	public static String AID = "";
	/** 1 shows the recording dialog while a recording task runs. */
	public static int RecordTaskAnimation = 0;
	/** true logs each frame's level. */
	public static boolean DEBUG = false;
}
