// Stand-in for loopj android-async-http's RequestParams: string parameters of a request;
// toString gives them form-encoded (key=value&...).
package com.loopj.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	// like loopj, a null key or value is not added
	public void put(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	public void remove(String key) {
		params.remove(key);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
