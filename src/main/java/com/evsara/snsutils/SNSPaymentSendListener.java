package com.evsara.snsutils;

public interface SNSPaymentSendListener
{
	public void onVerifySuccess(boolean isValid, String transaction);

	public void onVerifyFailed(String transaction);
}
