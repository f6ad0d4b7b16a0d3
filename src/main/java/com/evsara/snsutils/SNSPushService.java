package com.evsara.snsutils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

// Turns a push intent (extras "message", optional "title") into a notification that opens the
// listener's activity, then releases the wake lock of the receiver that started it
public class SNSPushService extends IntentService
{
	private static final String CHANNEL_ID = "sns_push";
	private static final int NOTIFICATION_ID = 1;

	private static SNSPushServiceListener listener = null;

	public static void registPushServiceListener(SNSPushServiceListener l)
	{
		listener = l;
	}

	public SNSPushService()
	{
		super("SNSPushService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			String message = intent.getStringExtra("message");
			if(message != null && message.length() > 0 && listener != null)
			{
				showNotification(intent, message);
			}
		}
		finally
		{
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void showNotification(Intent push, String message)
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String title = push.getStringExtra("title");
		if(title == null)
		{
			title = getApplicationInfo().loadLabel(getPackageManager()).toString();
		}

		Intent open = new Intent(this, listener.getIntentClass());
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(this);
		}
		int icon = getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pi)
				.setAutoCancel(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
