/*
 * Computes MD5 digests of strings as lowercase hex, with bufferToHex doing the formatting.
 */
package com.evsara.snsutils;

import java.security.MessageDigest;

public class MD5Util
{
	// MD5 of the string's UTF-8 bytes as lowercase hex
	public static String getMD5String(String s)
	{
		try {
			return bufferToHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String bufferToHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking maps a negative byte into 0..255, so -1 gives "ff"; two digits per byte make
			// a 16-byte digest 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
