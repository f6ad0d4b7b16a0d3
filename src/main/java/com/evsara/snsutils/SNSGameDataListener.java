package com.evsara.snsutils;

import java.util.ArrayList;

public interface SNSGameDataListener
{
	public String getGoogleLicenseKey();

	public String getGameConfigParam(int paramType);

	// the key the save data's hash is made with
	public String getSavedDataKeyForType(int type);

	public String getSavedDataCasValueForType(int type);

	public String loadSaveFileData();

	public void runOnGLThread(Runnable obj);

	public void runOnUIThread(Runnable obj);

	public void showLoadingDialog();

	public void hideLoadingDialog();

	public void showDialog(String title, String content);

	public int getGameResource(int type);

	public void addGameResource(int type, int count);

	public int getExtraInfoInt(String key);

	public ArrayList<String> getIAPItemIDList();

	public int getIAPItemPriceInt(String itemID);

	public int getIAPItemLocalPriceInt(String itemID);

	public String getIAPItemLocalPrice(String itemID);

	public ArrayList<String> getStoredTransactionIDList();

	public void onBuyIAPItem(String itemID, int amount, String tid);

	public int recordPurchaseEvents(String ipaId, String price, String tid);

	public void purchaseAlipay(String itemID);

	public void bindSNSId(String snsid, String name);

	public void postNotificationTo2dx(String name);

	public void postRequestNative(int type);

	public int getTopFarmCurAPIVersion();

	public String getResolutionDir();

	public boolean isGameLoaded();

	public int getWorldIndexNative();

	public void updateWorldMapUI();

	public void updateWorldMapNodeUI(String filename);

	public void updateUnlimitlifDataAndUI(int time, int now, String imgFile, String animName);

	public void updateMessageUI(boolean isloading);

	public void updateGooglePlayButtons(int flag);

	public void updateConfigUI();

	public void removeAllKakaoFriend();

	public void addKakaoFriend(String uid, String name, int block, int installed);

	public void kakaoLogoutFinishedFile();

	public int getKakaoInviteCount();

	public int getKakaoMessageStampNative();

	public void onJoinVoiChannel(boolean result);

	public void onExitChannel(boolean result);

	public void onVoiMuteStateChanged(boolean result);
}
