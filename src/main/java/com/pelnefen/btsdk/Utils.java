/*
 * Formats bytes as lowercase hex, two digits each; for example {0x0a, -1} gives "0aff".
 */
package com.pelnefen.btsdk;

public class Utils {
	public static String hex2Str(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
