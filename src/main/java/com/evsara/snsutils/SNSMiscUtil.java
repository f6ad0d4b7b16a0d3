package com.evsara.snsutils;

import java.util.Locale;

public class SNSMiscUtil
{
	// The device's country code (ISO 3166, e.g. "US") from the default locale
	public static String getDeviceCountry()
	{
		return Locale.getDefault().getCountry();
	}
}
