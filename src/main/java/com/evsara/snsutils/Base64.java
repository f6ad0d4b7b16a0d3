package com.evsara.snsutils;

// Standard Base64 (RFC 4648 alphabet, padded); line breaks and spaces in the input are ignored
public class Base64
{
	public static String encode(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException
	{
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}

	public static byte[] decode(byte[] source) throws Base64DecoderException
	{
		return decode(new String(source));
	}
}
