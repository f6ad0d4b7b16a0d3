/*
 * Shows a fullscreen loading screen, starts server sessions, then launches SlotsCasino, passing on
 * this activity's intent extras and a "fromActivity" marker. Pause and stop set hangUp, and a
 * launch requested meanwhile is kept in startGameOnHangUp. The next onRestart or onResume then
 * performs it.
 */
package com.evsara.apphelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.zalvinia.slots.R;
import com.zalvinia.slots.SlotsCasino;
import com.evsara.apphelperbase.SNSGameHelperBase;
import com.evsara.snsutils.SNSServerHelper;

public class SplashActivity extends Activity {

	boolean hangUp = false;

	boolean startGameOnHangUp = false;

	/**
	 * ネイティブライブラリロード
	 */
	static {
		// Loaded once when the class initializes, before any instance is created.
		System.loadLibrary("game");
	}

	/**
	 * 生成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_sns_loading);

		// If the casino is already loaded, server setup is skipped and the splash closes at once.
		if (!SNSGameHelperBase.loadedSlotsCasino) {

			startCheckingGameStatus();

		}else
		{
			this.finish();
		}
	}

	/**
	 * オプションメニュー作成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sns_loading, menu);
		return true;
	}

	/**
	 * 戻るキー
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Only the first back event, not auto-repeats, ends the whole process. Repeats get
            // default handling.
            if (event.getRepeatCount() == 0) {

            	 android.os.Process.killProcess(android.os.Process.myPid());

                 System.exit(0);

                 flag = true;
			} else {
                flag = super.onKeyDown(keyCode, event);
            }
            break;

        default:
            flag = super.onKeyDown(keyCode, event);
        	break;
        }

        return flag;

	}

	/**
	 * 停止
	 */
	@Override
	protected void onPause() {
		super.onPause();

		hangUp = true;
	}

	/**
	 * 停止
	 */
	@Override
	protected void onStop() {
		super.onStop();

		hangUp = true;
	}

	/**
	 * 再開
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		hangUp = false;
		// Clearing the flag before launching means that if both onRestart and onResume run, only
		// one launch happens.
		if (startGameOnHangUp) {
			startGameOnHangUp = false;
			this.startGameScene();
		}
 }

	/**
	 * 再開
	 */
	@Override
	protected void onResume() {
		super.onResume();

		hangUp = false;
		if (startGameOnHangUp) {
			startGameOnHangUp = false;
			this.startGameScene();
		}

	}

	/**
	 * サーバ処理
	 */
	private void startCheckingGameStatus() {
			// サーバー設定
			SNSGameHelper.getHelper().initSession(this);
			SNSServerHelper.getHelper().initSession(this);
	}

	/**
	 * ゲームアクティビティ開始
	 */
	public void startGameScene() {

		// While paused or stopped, no activity is started and the request is remembered instead.
		if (hangUp) {
			startGameOnHangUp = true;
		} else {
			// スロットカジノアクテビティの開始
			Intent i = new Intent();
			i.setClass(this, SlotsCasino.class);

			Bundle extras = getIntent().getExtras();
			// Extras are copied only when the intent has some.
			if (extras != null) {
				i.putExtras(extras);
			}

			i.putExtra("fromActivity","logo");

			// Finishing right after the start keeps the splash off the back stack.
			startActivity(i);

			// 自アクティビティの開放
			finish();
		}
	}

}
