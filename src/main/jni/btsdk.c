// libbtsdk: the native half of BtDataPackageMgr
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FUNC(type, name, ...) JNIEXPORT type JNICALL Java_com_pelnefen_btsdk_BtDataPackageMgr_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define CALL(name, sig, ...) (*env)->CallStaticVoidMethod(env, mCls, (*env)->GetStaticMethodID(env, mCls, name, sig), __VA_ARGS__)
#define SENDBLERLT_SUCC 0
#define SENDBLERLT_FAIL 3
#define SENDBLERLT_TMOUT 5

static JavaVM *mVm;
static jclass mCls;
static char mFontFile[512];
static volatile int mMtu = 23, mPkgDelay = 20;
// the send; write and ACK results, -1 while waited for
static unsigned char *mSendBuf;
static volatile int mSendLen, mDataType, mExtType, mSending, mStop, mWriteRlt, mAckRlt;
static unsigned char *mRecvBuf;
static int mRecvLen;

static void logJava(JNIEnv *env, const char *fmt, int n) {
	char line[100];
	snprintf(line, sizeof(line), fmt, n);
	CALL("onPrintLogToJavaImp", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, line));
}

static jbyteArray toJava(JNIEnv *env, const void *data, int len) {
	jbyteArray arr = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, arr, 0, len, data);
	return arr;
}

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	mVm = vm;
	(*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
	mCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/pelnefen/btsdk/BtDataPackageMgr"));
	return JNI_VERSION_1_6;
}

static unsigned char checkSum(const unsigned char *p, int n) {
	unsigned char sum = 0;
	while (n-- > 0) {
		sum += *p++;
	}
	return sum;
}

// waits ms; less when stopped or, with forPkg, when the package is done
static void waitFor(int ms, int forPkg) {
	for (; ms > 0 && !mStop && !(forPkg && (mWriteRlt > 0 || (mAckRlt >= 0 && (1 != mAckRlt || 0 == mWriteRlt)))); ms--) {
		usleep(1000);
	}
}

static void *sendThread(void *arg) {
	JNIEnv *env;
	(*mVm)->AttachCurrentThread(mVm, (void **)&env, NULL);
	int maxPayload = mMtu - 14, allPkgCnt = (mSendLen + maxPayload - 1) / maxPayload;
	int ret = SENDBLERLT_SUCC, sent = 0, dataType = mDataType, extType = mExtType;
	for (int i = 1; i <= allPkgCnt && SENDBLERLT_SUCC == ret; i++) {
		int n = mSendLen - sent < maxPayload ? mSendLen - sent : maxPayload;
		int len = n + 11, left = allPkgCnt - i;
		unsigned char head[9] = {0xaa, len >> 8, len, dataType, extType, i >> 8, i, left >> 8, left}, pkg[len];
		memcpy(pkg, head, 9);
		memcpy(pkg + 9, mSendBuf + sent, n);
		pkg[len - 2] = checkSum(pkg, len - 2);
		pkg[len - 1] = left ? 0x66 : 0x55;
		waitFor(i > 1 ? mPkgDelay : 0, 0);
		mWriteRlt = mAckRlt = -1;
		if (!mStop) {
			jbyteArray arr = toJava(env, pkg, len);
			CALL("sendToBaseBle", "([BI)V", arr, len);
			(*env)->DeleteLocalRef(env, arr);
		}
		waitFor(3000, 1);
		ret = mStop || (mAckRlt >= 0 && 1 != mAckRlt) ? SENDBLERLT_FAIL
			: mWriteRlt > 0 ? mWriteRlt : mWriteRlt < 0 || mAckRlt < 0 ? SENDBLERLT_TMOUT : SENDBLERLT_SUCC;
		if (SENDBLERLT_SUCC == ret) {
			sent += n;
			CALL("onSendProgress", "(II)V", allPkgCnt, i);
		}
	}
	free(mSendBuf);
	mSending = 0;
	CALL("onSendDataResult", "(IIII)V", ret, sent, dataType, extType);
	(*mVm)->DetachCurrentThread(mVm);
	return NULL;
}

static FILE *openFile(JNIEnv *env, jstring name) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, name, path);
	return f;
}

FUNC(void, stopSendData) {
	mStop = mSending;
}

FUNC(void, initSdk, jstring hzk12FileName) {
	const char *name = (*env)->GetStringUTFChars(env, hzk12FileName, NULL);
	snprintf(mFontFile, sizeof(mFontFile), "%s", name);
	(*env)->ReleaseStringUTFChars(env, hzk12FileName, name);
	mStop = mSending;
	mMtu = 23;
	mPkgDelay = 20;
	mRecvLen = 0;
}

FUNC(void, setNewMTU, jint newMTU) {
	if (newMTU >= 23) {
		mMtu = newMTU;
	}
}

FUNC(jint, getMTU) {
	return mMtu;
}

FUNC(void, setPkgDelay, jint delayMs) {
	mPkgDelay = delayMs;
}

FUNC(jint, sendData, jbyteArray srcByte, jint srcByteLen, jbyte dataType, jbyte extType) {
	if (srcByteLen <= 0 || srcByteLen > (*env)->GetArrayLength(env, srcByte) || !__sync_bool_compare_and_swap(&mSending, 0, 1)) {
		return -1;
	}
	mStop = 0;
	mSendBuf = malloc(srcByteLen);
	(*env)->GetByteArrayRegion(env, srcByte, 0, srcByteLen, (jbyte *)mSendBuf);
	mSendLen = srcByteLen;
	mDataType = dataType & 0xff;
	mExtType = extType & 0xff;
	pthread_t tid;
	pthread_create(&tid, NULL, sendThread, NULL);
	pthread_detach(tid);
	return 0;
}

FUNC(void, onNotifySendToBaseBleResult, jint result) {
	if (mSending && (mWriteRlt < 0 || mAckRlt < 0)) {
		mWriteRlt = result;
	}
}

FUNC(void, handleBaseBlePackage, jbyteArray pkgByte, jint len) {
	unsigned char data[len > 0 ? len : 1], *p;
	(*env)->GetByteArrayRegion(env, pkgByte, 0, len, (jbyte *)data);
	for (int off = 0, pkgLen; off < len; off += pkgLen) {
		p = data + off;
		pkgLen = len - off >= 3 ? p[1] << 8 | p[2] : 0;
		if ((0xaa != p[0] && 0xbb != p[0]) || pkgLen < 11 || pkgLen > len - off) {
			logJava(env, "handleBaseBlePackage() bad packet, %d bytes dropped", len - off);
			break;
		}
		if (checkSum(p, pkgLen - 2) != p[pkgLen - 2]) {
			logJava(env, "handleBaseBlePackage() checksum error, packet skipped", 0);
		}
		else if (0xbb == p[0]) {
			if (mSending && mAckRlt < 0) {
				mAckRlt = p[9];
			}
		}
		else {
			mRecvBuf = realloc(mRecvBuf, mRecvLen + pkgLen);
			memcpy(mRecvBuf + mRecvLen, p + 9, pkgLen - 11);
			mRecvLen += pkgLen - 11;
			if (0x55 == p[pkgLen - 1]) {
				CALL("onRecvBleData", "([BII)V", toJava(env, mRecvBuf, mRecvLen), p[3], p[4]);
				mRecvLen = 0;
			}
		}
	}
}

FUNC(void, convertHzk, jstring mapcharsetFile, jstring hzk12InputFile) {
	FILE *map = openFile(env, mapcharsetFile), *hzk = openFile(env, hzk12InputFile);
	FILE *out = map && hzk ? fopen(mFontFile, "wb") : NULL;
	int b1, b2, cnt = 0;
	while (out && EOF != (b1 = fgetc(map))) {
		// a GB2312 character; other bytes are skipped
		if (b1 >= 0xA1 && EOF != (b2 = fgetc(map))) {
			unsigned char glyph[24] = {0};
			fseek(hzk, ((b1 - 0xA1) * 94 + (b2 - 0xA1)) * 24L, SEEK_SET);
			fread(glyph, 1, sizeof(glyph), hzk);
			fwrite(glyph, 1, sizeof(glyph), out);
			cnt++;
		}
	}
	logJava(env, out ? "convertHzk() %d glyphs written" : "convertHzk() can't open its files", cnt);
	if (out) fclose(out);
	if (map) fclose(map);
	if (hzk) fclose(hzk);
}

FUNC(void, testBtSdk, jstring bufFile) {
	FILE *f = openFile(env, bufFile);
	if (f) {
		fseek(f, 0, SEEK_END);
		long len = ftell(f);
		void *data = malloc(len + 1);
		rewind(f);
		len = fread(data, 1, len, f);
		fclose(f);
		Java_com_pelnefen_btsdk_BtDataPackageMgr_sendData(env, thiz, toJava(env, data, len), len, 0, 0);
		free(data);
	}
	else {
		logJava(env, "testBtSdk() can't read the file", 0);
	}
}
