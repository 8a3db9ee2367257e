package com.calrerel.common.util;

public class Base64 {
	/** Standard Base64 alphabet with padding, on one line. */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
