/*
 * Eagerly created singleton holding a test-mode switch and a reconnect counter as public fields,
 * plus a method that writes a given string to the info log.
 */
package com.pelnefen.btsdk;

import android.util.Log;

public class BtSdkMain {
	private static final String TAG = "BtSdkMain";

	private static final BtSdkMain mInstance = new BtSdkMain();

	// the SDK plays the band
	public boolean mTestMode = false;
	public int mReconnectCnt = 0;

	private BtSdkMain() {

	}

	public static BtSdkMain getInstance() {
		return mInstance;
	}

	public void onPrintLogToJavaImp(String jniImpLog) {
		Log.i(TAG, jniImpLog);
	}
}
