package com.evsara.snsutils;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SNSHttpHelper
{
	private static final int DEFAULT_TIMEOUT = 20;

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler)
	{
		post(url, params, handler, DEFAULT_TIMEOUT);
	}

	// Form-encoded POST on a background thread; the handler's callbacks run on the main looper
	public static void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler, final int timeoutSeconds)
	{
		new Thread()
		{
			public void run()
			{
				HttpURLConnection conn = null;
				try
				{
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeoutSeconds * 1000);
					conn.setReadTimeout(timeoutSeconds * 1000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write((params == null ? "" : params.toString()).getBytes("UTF-8"));
					out.close();

					final int code = conn.getResponseCode();
					final List<Header> headers = new ArrayList<Header>();
					for(Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
					{
						if(e.getKey() == null) continue;
						for(String v : e.getValue()) headers.add(new BasicHeader(e.getKey(), v));
					}
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					final String content = in == null ? null : SNSFileUtil.readText(in);
					runOnMain(new Runnable()
					{
						public void run()
						{
							handler.onReceiveHeaders(headers.toArray(new Header[headers.size()]));
							if(code >= 200 && code < 300)
							{
								handler.onSuccess(content);
							}
							else
							{
								handler.onFailure(new IOException("HTTP " + code), content);
							}
						}
					});
				}
				catch(final Exception e)
				{
					runOnMain(new Runnable()
					{
						public void run()
						{
							handler.onFailure(e, e.toString());
						}
					});
				}
				finally
				{
					if(conn != null) conn.disconnect();
				}
			}
		}.start();
	}

	private static void runOnMain(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
