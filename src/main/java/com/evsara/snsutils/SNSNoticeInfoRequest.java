package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class SNSNoticeInfoRequest
{
	// Reports an action on a notice (type "2": its prize was taken) to the stat link kTopStatLinkNotice
	public static void reportNoticeRequet(String noticeID, String type)
	{
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String urlpath = mgr.getConfigValue("kTopStatLinkNotice");
		if(urlpath == null || urlpath.length() == 0)
		{
			mgr.logErrorInfo("reportNoticeRequet invalid link: " + urlpath);
			return;
		}
		RequestParams params = new RequestParams();
		params.put("appID", mgr.getKTopStatAppID());
		params.put("subID", mgr.getSubAppID());
		params.put("userID", mgr.getCurrentUserID());
		params.put("noticeID", noticeID);
		params.put("type", type);
		SNSHttpHelper.post(urlpath, params, new AsyncHttpResponseHandler(){
			@Override public void onSuccess(String content)
			{
				mgr.logErrorInfo("notice report success, response:" + content);
			}

			@Override public void onFailure(Throwable e, String errorResponse)
			{
				mgr.logErrorInfo("notice report failed, response:" + errorResponse);
			}
		});
	}
}
