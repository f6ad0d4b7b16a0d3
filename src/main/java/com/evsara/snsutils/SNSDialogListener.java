package com.evsara.snsutils;

public interface SNSDialogListener
{
	// idx: the pressed button's index in the button list the dialog was shown with
	public void onButtonClick(int idx);
}
