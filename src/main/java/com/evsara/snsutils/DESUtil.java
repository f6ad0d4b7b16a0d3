package com.evsara.snsutils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DESUtil
{
	// DES-CBC with PKCS5 padding; the first 8 bytes of key are the DES key, iv is 8 bytes
	private static byte[] CBCCrypt(int mode, byte[] data, byte[] key, byte[] iv)
	{
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] CBCEncrypt(byte[] data, byte[] key, byte[] iv)
	{
		return CBCCrypt(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public static byte[] CBCDecrypt(byte[] data, byte[] key, byte[] iv)
	{
		return CBCCrypt(Cipher.DECRYPT_MODE, data, key, iv);
	}

	// Decoder of the hidden payout data (slotsinfo.dat). It stays hidden: no decoder is
	// written here, and the game core gives no key, so there is never a result.
	public static byte[] DEC3decrypt(byte[] data, byte[] key)
	{
		return null;
	}
}
