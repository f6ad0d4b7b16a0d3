/*
 * Handles the prompt to bind an e-mail address and stores it through the config manager's
 * NSDefaults. showBindEmailTip records that the tip was shown and can lead into bindEmail.
 * bindEmail's listener reads the typed text back from the config manager's current dialog field.
 * Both the address and the flag persist across launches.
 */
package com.evsara.snsutils;

import android.content.DialogInterface;

// Binds an e-mail address to the player; the address and the tip flag are kept in the NSDefaults
public class SNSBindMailHelper
{
	private static final String kBindEmail = "kBindEmail";
	private static final String kBindEmailTipShowed = "kBindEmailTipShowed";

	private static SNSBindMailHelper helper = null;

	/**
	 * Created lazily on the first call; the synchronized getter keeps concurrent first calls to a
	 * single instance.
	 */
	public static synchronized SNSBindMailHelper getHelper()
	{
		if(helper == null)
		{
			helper = new SNSBindMailHelper();
		}
		return helper;
	}

	// Asks for the address; OK with an address containing '@' stores it
	public void bindEmail()
	{
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.showDialog(mgr.getLocalizedString("Bind E-mail", "Bind E-mail"),
				mgr.getLocalizedString("Please enter your e-mail address:", "Please enter your e-mail address:"),
				mgr.getLocalizedString("Cancel", "Cancel"), mgr.getLocalizedString("OK", "OK"), true,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Read from the config manager's most recent input field when a button is
						// pressed; Cancel is the negative button and OK the neutral one.
						String email = mgr.getShowDialogEditTextValue();
						// The '@' must have at least one character before it, so "@x" is rejected
						// and "a@b" accepted; the check runs on the untrimmed text.
						if(which != DialogInterface.BUTTON_NEGATIVE && email != null && email.indexOf('@') > 0)
						{
							mgr.setNSDefaultValue(kBindEmail, email.trim());
						}
					}
				});
	}

	public boolean isBindEmailTipShowed()
	{
		// An unset key reads as 0, so this stays false until showBindEmailTip writes 1.
		return SNSConfigManager.getConfigManager().getNSDefaultInt(kBindEmailTipShowed) == 1;
	}

	// Marks the tip shown; its first button opens the bind dialog
	public void showBindEmailTip()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// The tip is marked shown before the dialog appears, so answering Later still counts.
		mgr.setNSDefaultInt(kBindEmailTipShowed, 1);
		String[] btns = {mgr.getLocalizedString("Bind", "Bind"), mgr.getLocalizedString("Later", "Later")};
		mgr.showAlertDialog(mgr.getLocalizedString("Bind E-mail", "Bind E-mail"),
				mgr.getLocalizedString("Bind your e-mail address to keep your game safe.", "Bind your e-mail address to keep your game safe."),
				btns, new SNSDialogListener() {
					public void onButtonClick(int idx) {
						// Index 0 is the positive button, labelled Bind.
						if(idx == 0)
						{
							bindEmail();
						}
					}
				});
	}

	public String getBindedEmail()
	{
		// Null until an address has been stored.
		return SNSConfigManager.getConfigManager().getNSDefaultValue(kBindEmail);
	}
}
