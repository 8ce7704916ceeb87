/*
 * Converts a hex string to bytes, two characters per byte; an odd trailing character is dropped.
 */
package com.hl.sample.util;

public class Utils {
	public static byte[] hexStringToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
