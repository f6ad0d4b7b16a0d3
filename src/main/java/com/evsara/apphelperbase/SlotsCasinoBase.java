/*
 * Hosts the game as an Android activity and connects it to the shared helpers. When the class
 * loads, it loads the native "game" library. On create, if the game helper has no config manager
 * yet, the launch intent goes to SplashActivity and this instance finishes. Otherwise it shows a
 * text placeholder and registers itself with the config manager, game helper, billing,
 * game-service and channel helpers. Lifecycle callbacks are forwarded to those helpers. The public
 * methods are entry points that show the loading dialog, the notice, selector, account-switch and
 * forced-exit dialogs.
 */
package com.evsara.apphelperbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SplashActivity;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSGoogleBillingHelper;
import com.evsara.snsutils.SNSGoogleGameServiceHelper;
import com.evsara.snsutils.SNSPromotionViewController;
import com.evsara.snsutils.SNSVoiChannelHelper;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The game activity the helper drives. No engine here: the content is a placeholder view.
 */
public class SlotsCasinoBase extends Activity
{

	/**
	 * Runs once when the class is loaded, before any instance exists; if the library cannot be
	 * loaded, UnsatisfiedLinkError is thrown and the activity is never created.
	 */
	static
	{
		System.loadLibrary("game");
	}

	/**
	 * Non-null only while the progress dialog is showing; it is read and written only inside
	 * runnables posted to the UI thread, so show and hide calls from other threads are applied in
	 * order.
	 */
	private ProgressDialog loadingDialog = null;

	// Amazon purchase request id -> SKU
	private HashMap<String, String> requestIds = new HashMap<String, String>();

	// Set when a start without a session went on to the splash: this activity set nothing up
	private boolean handedToSplash = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A start from a notification in a new process has no session yet: the splash starts it, then the game
		if(SNSGameHelper.getHelper().configManager == null)
		{
			handedToSplash = true;
			// Copies the launching intent, with its action and extras, and retargets it, so the
			// splash sees what started this activity; finish and return keep the rest of onCreate
			// from running without a session.
			startActivity(new Intent(getIntent()).setClass(this, SplashActivity.class));
			finish();
			return;
		}

		TextView view = new TextView(this);
		view.setText("Slots");
		view.setTextSize(48);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xff0b6623);
		view.setGravity(Gravity.CENTER);
		setContentView(view);

		// The config manager's NSDefaults, settings and paths all go through the context set here,
		// so it is set before the helper is wired up and asked to load anything.
		SNSConfigManager.getConfigManager().setContext(this);
		SNSGameHelper helper = SNSGameHelper.getHelper();
		helper.setSlotsCasino(this);
		// Set true here and cleared again in onDestroy.
		SNSGameHelperBase.loadedSlotsCasino = true;
		helper.loadConfigFiles();
		helper.loadGameData();

		SNSGoogleBillingHelper.getHelper().startGoogleBillingService(this);
		SNSGoogleGameServiceHelper.getHelper().initSession(this);
		SNSVoiChannelHelper.getHelper().init(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		SNSGameHelper.getHelper().onStart();
		SNSGoogleGameServiceHelper.getHelper().onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		SNSGameHelper.getHelper().onGoesForground();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SNSGameHelper.getHelper().onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SNSGameHelper.getHelper().onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		SNSGameHelper.getHelper().onGoesBackground();
		SNSGoogleGameServiceHelper.getHelper().onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The billing helper reports whether it consumed the result; only a result it did not take
		// goes on to the game service and then the game helper.
		if(!SNSGoogleBillingHelper.getHelper().handleActivityResult(requestCode, resultCode, data))
		{
			SNSGoogleGameServiceHelper.getHelper().onActivityResult(requestCode, resultCode, data);
			SNSGameHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy()
	{
		// A start that went on to the splash set none of the helpers up, so their teardown and the
		// loaded flag are left alone.
		if(!handedToSplash)
		{
			SNSGameHelper.getHelper().onDestroy();
			SNSGoogleBillingHelper.getHelper().onDestroy();
			SNSGameHelperBase.loadedSlotsCasino = false;
		}
		super.onDestroy();
	}

	public void runOnGLThread(Runnable r)
	{
		// Hands r to the Cocos2d-x GL thread instead of running it here.
		Cocos2dxHelper.runOnGLThread(r);
	}

	public void showLoadingDialog()
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				// The null check keeps repeated calls from stacking dialogs; the dialog is
				// indeterminate and not cancelable, so it stays until hideLoadingDialog runs.
				if(loadingDialog == null)
				{
					loadingDialog = ProgressDialog.show(SlotsCasinoBase.this, null, "Loading...", true, false);
				}
			}
		});
	}

	public void hideLoadingDialog()
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				if(loadingDialog != null)
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}

	// Amazon SKUs are the package name + "." + the item id
	public String getIAPPrefix()
	{
		// For example, package "a.b" gives the prefix "a.b.", to which an item id is appended.
		return getPackageName() + ".";
	}

	public void storeRequestId(String requestId, String itemName)
	{
		// A repeated request id replaces the item stored before.
		requestIds.put(requestId, itemName);
	}

	// the notice popup
	public void startPromptPopupWindow()
	{
		int count = SNSPromotionViewController.getController().getNewNoticeCount();
		// A count of 3 gives "You have 3 new notice."; the null listener means OK only closes the
		// dialog.
		SNSConfigManager.getConfigManager().showAlertDialog("Notice", count > 0 ? "You have " + count + " new notice." : "No new notices.",
				new String[] {"OK"}, null);
	}

	// a list of the items' ItemTitle; the chosen item's ItemId goes to dealSelectorItem
	public void showSelectorTemplet(String title, final ArrayList<HashMap<String, Object>> items)
	{
		// Each item map must hold a String under "ItemTitle"; the list order is kept, so the
		// clicked index picks the same map's "ItemId".
		String[] titles = new String[items.size()];
		for(int i = 0; i < titles.length; i++)
		{
			titles[i] = (String) items.get(i).get("ItemTitle");
		}
		new AlertDialog.Builder(this).setTitle(title).setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				SNSGameHelper.getHelper().dealSelectorItem((String) items.get(which).get("ItemId"));
			}
		}).show();
	}

	public void showAccountSwitchDialog()
	{
		final EditText account = new EditText(this);
		final EditText password = new EditText(this);
		account.setHint("Account");
		password.setHint("Password");
		// Masks the typed characters.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(account);
		form.addView(password);
		new AlertDialog.Builder(this).setTitle("Switch Account").setView(form)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// Both texts are read when OK is pressed, not when the dialog is built.
						SNSGameHelper.getHelper().beginSyncWithServerTW2(account.getText().toString(), password.getText().toString());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void showForceExitDialog()
	{
		// Not cancelable, so back cannot dismiss it; the only way out is OK, which exits the game.
		new AlertDialog.Builder(this).setTitle("System Message")
				.setMessage("Your account has been switched. The game will close now; please start it again.")
				.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						SNSGameHelper.getHelper().exitGame();
					}
				}).show();
	}
}
