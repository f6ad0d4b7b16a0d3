package com.evsara.snsutils;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches the item data files from the item server (settings: kItemServerURL) into the config path,
// and remote machine files into the item image path
public class SNSLoadItemsRequest
{
	public interface SNSLoadItemsListener
	{
		public void fileLoadingPercent(String fileName, int percent);
	}

	private static final String[] ITEM_FILES = {"item_coupons_new", "item_tasklist_new", "item_remotefiles", "item_funlevel_new"};
	private static final int TIMEOUT = 15000;

	private static SNSLoadItemsRequest instance = null;
	private SNSLoadItemsListener listener = null;

	public static synchronized SNSLoadItemsRequest getSNSLoadItemsRequest()
	{
		if(instance == null)
		{
			instance = new SNSLoadItemsRequest();
		}
		return instance;
	}

	public void setSNSLoadItemsListener(SNSLoadItemsListener l)
	{
		listener = l;
	}

	// Stores each item file as hashed data and a manual-download entry for each remote machine file;
	// onFinished runs on the loading thread when all requests are done, whether they worked or not
	public void loadItems(final Runnable onFinished)
	{
		new Thread()
		{
			public void run()
			{
				SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				String server = mgr.getConfigValue("kItemServerURL");
				for(int i = 0; server != null && server.length() > 0 && i < ITEM_FILES.length; i++)
				{
					try
					{
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						if(!fetch(server + ITEM_FILES[i], buf, null)) continue;
						String text = buf.toString("UTF-8");
						writeFile(new File(mgr.getConfigPath(), ITEM_FILES[i]), mgr.addHashToSaveData(text).getBytes("UTF-8"));
						if(ITEM_FILES[i].equals("item_remotefiles"))
						{
							JSONArray files = new JSONObject(text).optJSONArray("item_remotefiles");
							for(int j = 0; files != null && j < files.length(); j++)
							{
								JSONObject info = files.getJSONObject(j);
								JSONObject entry = new JSONObject();
								entry.put("remoteVer", "" + info.optInt("RemoteVer"));
								entry.put("fileName", info.optString(mgr.isUseHDResource() ? "iPad3RemoteFile" : "RemoteFile"));
								mgr.setNSDefaultValue("manual-info-" + info.optString("ID"), entry.toString());
							}
						}
					}
					catch(Exception e)
					{
						mgr.logException(e);
					}
				}
				if(onFinished != null) onFinished.run();
			}
		}.start();
	}

	// Downloads a remote file into the item image path; progress goes to the listener on the main looper
	public void downloadRemoteFileManual(final String fileName, final int ver)
	{
		new Thread()
		{
			public void run()
			{
				SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				File target = new File(mgr.getItemImagePath(), fileName);
				File tmp = new File(target.getPath() + ".tmp");
				try
				{
					target.getParentFile().mkdirs();
					boolean ok;
					try(OutputStream out = new FileOutputStream(tmp))
					{
						ok = fetch(mgr.getConfigValue("kItemServerURL") + fileName + "?ver=" + ver, out, fileName);
					}
					if(ok && tmp.renameTo(target))
					{
						reportPercent(fileName, 100);
					}
				}
				catch(Exception e)
				{
					mgr.logException(e);
				}
				tmp.delete();
			}
		}.start();
	}

	// GET url into out; with a file name, reports percents below 100 while reading
	private boolean fetch(String url, OutputStream out, String fileName) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try
		{
			if(conn.getResponseCode() != 200)
			{
				SNSConfigManager.getConfigManager().logErrorInfo("item request failed: " + url + " " + conn.getResponseCode());
				return false;
			}
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			byte[] b = new byte[8192];
			int n, read = 0, percent = -1;
			while((n = in.read(b)) != -1)
			{
				out.write(b, 0, n);
				read += n;
				if(fileName != null && total > 0 && read * 100L / total != percent && read < total)
				{
					percent = (int) (read * 100L / total);
					reportPercent(fileName, percent);
				}
			}
			in.close();
			return true;
		}
		finally
		{
			conn.disconnect();
		}
	}

	private void writeFile(File f, byte[] data) throws Exception
	{
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	private void reportPercent(final String fileName, final int percent)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if(listener != null) listener.fileLoadingPercent(fileName, percent);
			}
		});
	}
}
