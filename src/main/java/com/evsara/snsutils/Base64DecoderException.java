package com.evsara.snsutils;

// Thrown when a Base64 text can't be decoded
public class Base64DecoderException extends Exception
{
	public Base64DecoderException(String s)
	{
		super(s);
	}
}
