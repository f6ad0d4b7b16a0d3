package com.evsara.snsutils;

public class SNSPromotionViewController
{
	private static SNSPromotionViewController controller = null;

	public static synchronized SNSPromotionViewController getController()
	{
		if(controller == null)
		{
			controller = new SNSPromotionViewController();
		}
		return controller;
	}

	// A notice is new while its id is pending in kPopupWindowTextNoticeID (cleared when it is reported)
	public int getNewNoticeCount()
	{
		return SNSConfigManager.getConfigManager().getNSDefaultInt("kPopupWindowTextNoticeID") > 0 ? 1 : 0;
	}
}
