/*
 * Robolectric tests that drive BtDataPackageMgr and check the intents BluetoothLeService
 * broadcasts. Each test starts the service so it registers with the manager, initialises the
 * manager with target/font and turns test mode on. They cover sending in test mode, stopping a
 * send, glyph conversion and a real GATT send whose write is refused.
 */
package com.pelnefen.btsdk;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.pelnefen.btsdk.BluetoothLeService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BtSdkTest {
	private final BtDataPackageMgr mMgr = BtDataPackageMgr.getInstance();

	@Before
	public void setUp() {
		Robolectric.setupService(BluetoothLeService.class);
		mMgr.init("target/font");
		BtSdkMain.getInstance().mTestMode = true;
	}

	/**
	 * Polls up to 500 rounds, each advancing the main looper 10 ms and sleeping 10 ms, until a
	 * broadcast with the action exists. It then returns the requested extras of every matching
	 * broadcast so far, space-separated, with byte arrays in hex. If nothing matches, it returns
	 * "".
	 */
	private static String sent(String action, String... keys) throws Exception {
		StringBuilder values = new StringBuilder();
		for (int n = 0; n < 500 && values.length() == 0; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				// Intents with another action iterate over an empty key list and add nothing.
				for (String k : action.equals(i.getAction()) ? keys : new String[0]) {
					Object v = i.getExtras().get(k);
					values.append(v instanceof byte[] ? Utils.hex2Str((byte[])v) : v).append(' ');
				}
			}
		}
		return values.toString();
	}

	private static String result() throws Exception {
		return sent(ACTION_SEND_RESULT, "retCode", "dataLen", "taskId", "storeId");
	}

	@Test
	public void sendInTestModeReportsProgressResultAndBandData() throws Exception {
		// Empty data is rejected with -1 and no broadcast.
		assertEquals(-1, mMgr.sendData(new byte[0], 0, (byte)7, (byte)8));
		mMgr.setPkgDelay(300);
		long start = System.currentTimeMillis();
		assertEquals(0, mMgr.sendData(new byte[20], 20, (byte)7, (byte)8));
		assertEquals("0 20 7 8 ", result());
		// With a 300 ms package delay, at least 600 ms must pass, which matches two gaps between
		// the three packages reported below.
		assertTrue(System.currentTimeMillis() - start >= 600);
		assertEquals("3 1 3 2 3 3 ", sent(ACTION_SEND_PROGRESS, "allPkgCnt", "sentPkgCnt"));
		// In test mode, a received-data broadcast with taskId 1 and storeId 2 is expected after
		// the send.
		assertEquals("112233445566778899aabbccddeeff3839303132332101579d 1 2 ", sent(ACTION_RECV_DATA, "data", "taskId", "storeId"));
	}

	@Test
	public void testBtSdkSendsTheFileAndStopSendDataEndsItDuringThePackageDelay() throws Exception {
		Files.write(Paths.get("target/buf"), new byte[20]);
		mMgr.setPkgDelay(5000);
		mMgr.testBtSdk("target/buf");
		// Waits until only the first of three packages has gone out, then stops while the 5 s
		// delay is still running.
		assertEquals("3 1 ", sent(ACTION_SEND_PROGRESS, "allPkgCnt", "sentPkgCnt"));
		mMgr.stopSendData();
		assertEquals("3 9 0 0 ", result());
	}

	@Test
	public void convertHzkCopiesTheMappedGlyphs() throws Exception {
		// Holds 95 glyphs of 24 bytes; only the last glyph's first byte is marked, with 94, so the
		// assertion shows which glyph was copied.
		byte[] hzk = new byte[95 * 24];
		hzk[94 * 24] = 94;
		Files.write(Paths.get("target/hzk"), hzk);
		Files.write(Paths.get("target/map"), new byte[] {'\n', (byte)0xa2, (byte)0xa1});
		mMgr.convertHzk("target/map", "target/hzk");
		byte[] font = Files.readAllBytes(Paths.get("target/font"));
		// One map entry must produce exactly one 24-byte glyph, and that glyph is the one at index
		// 94.
		assertEquals("24 94", font.length + " " + font[0]);
	}

	@Test
	public void sendOverGattCutsPackagesAtTheMtuAndRecoversFromARefusedWrite() throws Exception {
		// Write plus notify and a 0x2902 descriptor let onServicesDiscovered pick this
		// characteristic for both roles.
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), PROPERTY_WRITE | PROPERTY_NOTIFY, 0);
		ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		BluetoothGattService svc = new BluetoothGattService(UUID.randomUUID(), 0);
		svc.addCharacteristic(ch);
		// Test mode off so sendData goes through the shadow GATT instead of simulating the band.
		BtSdkMain.getInstance().mTestMode = false;
		mMgr.getBleService().connect("AA:BB:CC:DD:EE:FF");
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(0);
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:FF");
		int reconnectCnt = BtSdkMain.getInstance().mReconnectCnt;
		// Every write is refused, so the send must fail with retCode 3, bump mReconnectCnt once,
		// close the old GATT and open a second one.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		mMgr.sendData(new byte[600], 600, (byte)7, (byte)8);
		assertEquals("3 0 7 8 ", result());
		assertEquals(reconnectCnt + 1, BtSdkMain.getInstance().mReconnectCnt);
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(2, gatts.size());
		// aa, length 514, types 7 8, package 1, 1 more; 503 bytes; checksum, 0x66
		String p = Utils.hex2Str(ch.getValue());
		assertEquals("aa0202070800010001 bf66", p.substring(0, 18) + " " + p.substring(1024));
	}
}
