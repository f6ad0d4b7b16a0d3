/*
 * Holds one shared instance for native methods that hash strings, return a DES key and check a
 * nonce.
 */
package com.evsara.snsutils;

public class SNSJNIHelper {
	private static SNSJNIHelper helper = null;

	public static SNSJNIHelper getHelper() {
		if (helper == null) {
			helper = new SNSJNIHelper();
		}
		return helper;
	}

	public native String getHashOfStringCommon(String str);
	public native byte[] getDESKeyString();
	public native String getHashOfString(String str);
	public native boolean checkNonce(String nonce,String str);
}
