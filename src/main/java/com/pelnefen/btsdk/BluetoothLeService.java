/*
 * Android service that owns one BLE GATT connection for the BtDataPackageMgr singleton,
 * registering itself with the manager in onCreate. connect starts the link, and the callback then
 * runs discovery, enables notifications and requests the MTU. Writes go out through send_bytes.
 * Write completions, disconnects, the negotiated MTU and incoming notifications are passed to the
 * manager. onRecvBleData, onSendDataResult and onSendProgress turn their arguments into broadcasts
 * under the ACTION_* constants.
 */
package com.pelnefen.btsdk;

import android.app.Service;
import android.bluetooth.*;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.pelnefen.btsdk.BtDataPackageMgr.*;

public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	public static final String ACTION_RECV_DATA = "btsdk.RECV_DATA";
	public static final String ACTION_SEND_RESULT = "btsdk.SEND_RESULT";
	public static final String ACTION_SEND_PROGRESS = "btsdk.SEND_PROGRESS";

	private String mAddress = null;
	private BluetoothGatt mGatt = null;
	private BluetoothGattCharacteristic mWriteChar = null;
	/**
	 * While true, a disconnect is not reported to the manager as a send failure; reconnectDevice
	 * clears it.
	 */
	private boolean mSendFailFlag = false;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (BluetoothProfile.STATE_CONNECTED == newState) {
				gatt.discoverServices();
			}
			else if (BluetoothProfile.STATE_DISCONNECTED == newState && !mSendFailFlag) {
				BtDataPackageMgr.getInstance().onNotifySendToBaseBleResult(SENDBLERLT_FAIL);
			}
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic notifyChar = null;
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
					int prop = ch.getProperties();
					// Across all services, only the first writable and the first notifying
					// characteristic are taken; connect resets mWriteChar so a new connection
					// picks it again.
					if (null == mWriteChar && 0 != (prop & (PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE))) {
						mWriteChar = ch;
					}
					if (null == notifyChar && 0 != (prop & PROPERTY_NOTIFY)) {
						notifyChar = ch;
						gatt.setCharacteristicNotification(ch, true);
						// 0x2902 is the standard Client Characteristic Configuration descriptor;
						// writing ENABLE_NOTIFICATION_VALUE to it makes the peripheral actually
						// send notifications.
						gatt.writeDescriptor(ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					}
				}
			}
			// 517 is the largest ATT MTU; whatever value is granted reaches the manager through
			// onMtuChanged.
			gatt.requestMtu(517);
		}

		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			BtDataPackageMgr.getInstance().setNewMTU(mtu);
		}

		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A completed write maps to SENDBLERLT_SUCC on GATT_SUCCESS and to SENDBLERLT_WFAIL
			// for any other status.
			BtDataPackageMgr.getInstance().onNotifySendToBaseBleResult(BluetoothGatt.GATT_SUCCESS == status ? SENDBLERLT_SUCC : SENDBLERLT_WFAIL);
		}

		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			BtDataPackageMgr.getInstance().handleBaseBlePackage(value, value.length);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		BtDataPackageMgr.getInstance().setBleService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the service through the manager.
		return null;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	public void connect(String address) {
		mAddress = address;
		mWriteChar = null;
		mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	/**
	 * Returns SENDBLERLT_NOPERM until a GATT exists and a writable characteristic has been found.
	 * Otherwise it returns SUCC if the write was queued and OFAIL if it was refused. The final
	 * outcome of a queued write arrives later in onCharacteristicWrite.
	 */
	public int send_bytes(byte[] data, String dataMark) {
		int retCode = SENDBLERLT_NOPERM;
		if (null != mGatt && null != mWriteChar) {
			retCode = BluetoothStatusCodes.SUCCESS == mGatt.writeCharacteristic(mWriteChar, data, mWriteChar.getWriteType()) ? SENDBLERLT_SUCC : SENDBLERLT_OFAIL;
		}
		Log.i(TAG, "send_bytes() dataMark=" + dataMark + ", retCode=" + retCode);
		return retCode;
	}

	public void setSendFailFlag(boolean sendFailFlag) {
		mSendFailFlag = sendFailFlag;
	}

	/**
	 * Reuses the address from the last connect; if connect was never called, nothing happens.
	 */
	public void reconnectDevice() {
		mSendFailFlag = false;
		if (null != mAddress) {
			connect(mAddress);
		}
	}

	public void disconnect() {
		if (null != mGatt) {
			mGatt.disconnect();
		}
	}

	/**
	 * Releases the GATT and nulls it, so send_bytes then returns SENDBLERLT_NOPERM until the next
	 * connect.
	 */
	public void close() {
		if (null != mGatt) {
			mGatt.close();
			mGatt = null;
		}
	}

	public void onRecvBleData(byte data[], int taskId, int storeId) {
		sendBroadcast(new Intent(ACTION_RECV_DATA).putExtra("data", data).putExtra("taskId", taskId).putExtra("storeId", storeId));
	}

	public void onSendDataResult(int retCode, int dataLen, int taskId, int storeId) {
		sendBroadcast(new Intent(ACTION_SEND_RESULT).putExtra("retCode", retCode).putExtra("dataLen", dataLen).putExtra("taskId", taskId).putExtra("storeId", storeId));
	}

	public void onSendProgress(int allPkgCnt, int sentPkgCnt) {
		sendBroadcast(new Intent(ACTION_SEND_PROGRESS).putExtra("allPkgCnt", allPkgCnt).putExtra("sentPkgCnt", sentPkgCnt));
	}
}
