/*
 * Bridges a native packet library with a BLE service. The singleton loads the native library,
 * hands it the font file in init(), and exposes native calls for MTU, packet delay, sending and
 * stopping. sendToBaseBle writes each packet through the registered BluetoothLeService. On a write
 * failure it disconnects and posts a delayed result notice back to native code on the main thread.
 * Incoming data, send results and progress are relayed to the same service, so setBleService must
 * be called first; until then these calls are logged and dropped. In test mode nothing is written,
 * and success, ACK and received packets are synthesized and fed back to native code.
 */
package com.pelnefen.btsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BtDataPackageMgr {
	private static final String TAG = "BtDataPackageMgr";

	static {
		// Runs once when the class is initialized, so every native method below is bound before it
		// can be called.
		System.loadLibrary("btsdk");
	}

	// 发送数据写入BLE的结果
    public static final int SENDBLERLT_SUCC = 0;		// 发送成功
    public static final int SENDBLERLT_WFAIL = 1;		// 写数据失败
    public static final int SENDBLERLT_NOPERM = 2;		// 无操作权限
    public static final int SENDBLERLT_FAIL = 3;		// 发送失败
    public static final int SENDBLERLT_OFAIL = 4;		// 往蓝牙接口写数据失败
    public static final int SENDBLERLT_TMOUT = 5;		// 发送超时
	
	private static volatile BtDataPackageMgr mInstance = null;
	
	// 蓝牙服务
	private BluetoothLeService mBleService = null;
	
	/**
	 * Private so that instances come only from getInstance().
	 */
	private BtDataPackageMgr() {
		
	}
	
	public static BtDataPackageMgr getInstance() {
		// Double-checked locking on a volatile field, so getInstance() can be called from native
		// callback threads as well.
		if (null == mInstance) {
			synchronized (BtDataPackageMgr.class) {
				if (null == mInstance) {
					mInstance = new BtDataPackageMgr();
				}
			}
		}
		return mInstance;
	}
	
	public void init(String hzk12FileName) {
		initSdk(hzk12FileName);
	}
	
	public void setBleService(BluetoothLeService bleService) {
		mBleService = bleService;
		Log.d(TAG, "setBleService() mBleService=" + mBleService);
	}
	public BluetoothLeService getBleService() {
		return mBleService;
	}
	
	/**
	 * SDK初始化
	 * 参数: hzk12FileName-HZK12字库文件名
	 */
	private native void initSdk(String hzk12FileName);
	
	/**
	 * (测试接口)
	 */
	public native void testBtSdk(String bufFile);
	
	/**
	 * 转换HZK文件
	 */
	public native void convertHzk(String mapcharsetFile, String hzk12InputFile);
	
	/**
	 * 更新MTU
	 */
	public native void setNewMTU(int newMTU);
	
	/**
	 * 获取MTU
	 */
	public native int getMTU();
	
	/**
	 * 修改发包间隔值
	 * 参数: delayMs-MS为单位设置发包间隔值
	 */
	public native void setPkgDelay(int delayMs);
	
	/**
	 * 发送二进制数据给手环
	 * 测试模式下不写入蓝牙，而是模拟ACK和接收数据
	 */
	public static void sendToBaseBle(byte buf[], int dataLen) {
		// A mismatch is only logged. The write below sends the whole buf, while the test branch
		// reads the last byte at dataLen-1.
		if (buf.length != dataLen) {
			Log.e(TAG, "sendToBaseBle() data.length!=dataLen, data.length="+buf.length+", dataLen="+dataLen);
		}
		
		final String data = Utils.hex2Str(buf);
		Log.i(TAG, "sendToBaseBle() data="+data);
		
		if (BtSdkMain.getInstance().mTestMode) {
			// 成功，强制修改ACK为成功值
			if (buf[0] == (byte)0xaa) {
				// Builds the 17-byte simulated ACK. It copies bytes 3 to 8 of the sent packet, and
				// byte 10 holds the byte-truncated sum of bytes 0 to 9. For example,
				// 0xbb+0x00+0x0c+six zero bytes+0x01 gives 0xc8.
				m_testAckByte[0] = (byte)0xbb;
				m_testAckByte[1] = 0;
				m_testAckByte[2] = 0x0c;
				// 复制数据
				m_testAckByte[3] = buf[3];
				m_testAckByte[4] = buf[4];
				m_testAckByte[5] = buf[5];
				m_testAckByte[6] = buf[6];
				m_testAckByte[7] = buf[7];
				m_testAckByte[8] = buf[8];
				// 对应结果是成功
				m_testAckByte[9] = 0x01;
				m_testAckByte[10] = 0;
				for (int i = 0; i < 10; i++) {
					m_testAckByte[10] += m_testAckByte[i];
				}
				
				m_testAckByte[11] = (byte)0x55;
				
				m_testAckByte[12] = (byte)0xaa;
				m_testAckByte[13] = (byte)0x91;
				m_testAckByte[14] = (byte)0xf4;
				m_testAckByte[15] = 0x03;
				m_testAckByte[16] = 0x02;
			}
			// Only a last byte of 0x66 or 0x55 triggers the ACK, and only 0x55 also triggers the
			// simulated incoming packet.
			getInstance().testSendBaseBleResultNotify();
			if (buf[dataLen-1] == (byte)0x66 || buf[dataLen-1] == (byte)0x55) {
				getInstance().testSendAck(m_testAckByte);
				if (buf[dataLen-1] == (byte)0x55) {
					// 模拟接收的数据，倒数第二字节为校验和
					byte [] recv = com.hl.sample.util.Utils.hexStringToBytes("aa0024010200010000112233445566778899aabbccddeeff3839303132332101579D0055");
					int byteSum = 0;
					for (int i = 0; i < recv.length-2; i++) {
						byteSum += recv[i];
					}
					// Java bytes are signed, but masking the sum to 8 bits gives the same low byte
					// as an unsigned sum.
					recv[recv.length-2] = (byte)(byteSum&0x000000FF);
					getInstance().testSendRecv(recv);
				}
			}
			return;
		}
		
		if (null == getInstance().mBleService) {
			Log.e(TAG, "null==getInstance().mBleService");
			return;
		}
		
		// The time mark tags this write and any failure notice, so log entries for the two can be
		// matched.
		Date nowDt = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		String dataMark = simpleDateFormat.format(nowDt);
		
		int retCode = getInstance().mBleService.send_bytes(buf, dataMark);
		// A nonzero code marks the service as failed, schedules the delayed result, and bumps the
		// reconnect counter kept by BtSdkMain.
		if (0 != retCode) {
			getInstance().mBleService.setSendFailFlag(true);
			getInstance().notifySendBleResult(retCode, dataMark);
			++BtSdkMain.getInstance().mReconnectCnt;
		}
	}
	
	/**
	 * A static buffer reused across test sends. If the first byte is not 0xaa, it keeps the
	 * contents from the previous ACK.
	 */
	private static byte[] m_testAckByte = new byte[17];
	private Handler mHandler = null;
	private Runnable mRunnable = null;
	/**
	 * Holds the last failure code and time mark for the delayed runnable. The runnable resets the
	 * code to 200 after it reports.
	 */
	private int mBleResult = 200;
	private String mBleDataMark = "";
	
	private Handler getHandler() {
		// Bound to the main looper, so all simulated and delayed notices run on the UI thread.
		if (null == mHandler) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}
	
	private Runnable getRunnableBleResult() {
		// Cached as a single instance because removeCallbacks in cancelNotifySendBleResult matches
		// by identity, and a new Runnable would not be removed.
		if (null == mRunnable) {
			mRunnable = new Runnable() {
				public void run() {
					Log.e(TAG, "sendBleResult: mBleResult="+mBleResult+", mBleDataMark="+mBleDataMark);
					// 蓝牙断开需要重连蓝牙
					if (0 != mBleResult) {
						// 直接通知SDK
						getInstance().onNotifySendToBaseBleResult(SENDBLERLT_FAIL);
						// After reporting failure it asks the service to reconnect, which depends
						// on mBleService still being set.
						getInstance().mBleService.reconnectDevice();
					}
					else {
						// 直接通知SDK
						getInstance().onNotifySendToBaseBleResult(0 == mBleResult?SENDBLERLT_SUCC:SENDBLERLT_WFAIL);
					}
					mBleResult = 200;
				}
			};
		}
		return mRunnable;
	}
	
	// 测试模式: 模拟发送成功的通知
	private void testSendBaseBleResultNotify() {
		// A 1 ms delay means this success notice runs before the ACK and received packets posted
		// at 2 ms.
		getHandler().postDelayed(new Runnable() {
			public void run() {
				onNotifySendToBaseBleResult(SENDBLERLT_SUCC);
			}
		}, 1);
	}
	
	// 测试模式: 模拟设备端回复的ACK
	private void testSendAck(final byte[] testAckByte) {
		// Posted after the result notice. When a receive packet is also posted at 2 ms, the
		// Handler keeps posting order, so the ACK is handled first.
		getHandler().postDelayed(new Runnable() {
			public void run() {
				handleBaseBlePackage(testAckByte, testAckByte.length);
			}
		}, 2);
	}
	
	// 测试模式: 模拟设备端发送的数据
	private void testSendRecv(final byte[] testByte) {
		getHandler().postDelayed(new Runnable() {
			public void run() {
				handleBaseBlePackage(testByte, testByte.length);
			}
		}, 2);
	}
	
	private void notifySendBleResult(int result, String dataMark) {
		long delayMs = 700;
		mBleResult = result;
		mBleDataMark = dataMark;
		Log.i(TAG, "notifySendBleResult()  mBleResult="+mBleResult+", mBleDataMark="+mBleDataMark+", delayMs="+delayMs );
		// 断开连接
		getInstance().mBleService.disconnect();
		getInstance().mBleService.close();
		// 延迟通知发送结果
		getHandler().postDelayed(this.getRunnableBleResult(), delayMs);
	}
	
	public void cancelNotifySendBleResult() {
		Log.i(TAG, "cancelNotifySendBleResult()  mBleResult="+mBleResult+", mBleDataMark="+mBleDataMark);
		getHandler().removeCallbacks(this.getRunnableBleResult());
	}
	
	public native void stopSendData();
	
	/**
	 * 发送数据
	 * @param srcByte-源数据
	 * @param srcByteLen-源数据有效长度
	 */
	public native int sendData(byte srcByte[], int srcByteLen, byte dataType, byte extType);
	
	public static void onRecvBleData(byte data[], int taskId, int storeId) {
		// Like the next two relays, this drops the call with an error log when no service has been
		// registered.
		if (null == getInstance().mBleService) {
			Log.e(TAG, "null==getInstance().mBleService");
			return;
		}
		getInstance().mBleService.onRecvBleData(data, taskId, storeId);
	}
	
	public static void onSendDataResult(int retCode, int dataLen, int taskId, int storeId) {
		if (null == getInstance().mBleService) {
			Log.e(TAG, "null==getInstance().mBleService");
			return;
		}
		getInstance().mBleService.onSendDataResult(retCode, dataLen, taskId, storeId);
	}
	
	/**
	 * 发送数据的进度
	 * @param allPkgCnt-总包数
	 * @param sentPkgCnt-已发送的包数
	 */
	public static void onSendProgress(int allPkgCnt, int sentPkgCnt) {
		if (null == getInstance().mBleService) {
			Log.e(TAG, "null==getInstance().mBleService");
			return;
		}
		getInstance().mBleService.onSendProgress(allPkgCnt, sentPkgCnt);
	}

	public static void onPrintLogToJavaImp(String jniImpLog) {
		BtSdkMain.getInstance().onPrintLogToJavaImp(jniImpLog);
	}
	
	// 处理设备端发来的蓝牙数据包
	public native void handleBaseBlePackage(byte pkgByte[], int len);

	// 通知发送蓝牙数据结果
	public native void onNotifySendToBaseBleResult(int result);
}
