/*
 * Example run with no assertions. It starts the service, initialises the manager with hzk12.bin
 * and sends 30 zero bytes in test mode. It then pumps 100 rounds of 10 ms looper time plus a 10 ms
 * sleep, and prints every broadcast's action and extras to stdout.
 */
package com.pelnefen.btsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Robolectric.setupService(BluetoothLeService.class);
		BtDataPackageMgr.getInstance().init("hzk12.bin");
		BtSdkMain.getInstance().mTestMode = true;
		BtDataPackageMgr.getInstance().sendData(new byte[30], 30, (byte)1, (byte)0);
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().forEach(i -> System.out.println(i.getAction() + " " + i.getExtras()));
	}
}
