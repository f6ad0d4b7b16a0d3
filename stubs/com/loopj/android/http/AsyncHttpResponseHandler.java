// Stand-in for loopj android-async-http's AsyncHttpResponseHandler: only the callback type;
// SNSHttpHelper does the HTTP work and calls these methods.
package com.loopj.android.http;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {
	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onReceiveHeaders(Header[] headers) {
	}
}
