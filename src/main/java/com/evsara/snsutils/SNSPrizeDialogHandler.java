/*
 * Grants a prize when the player presses the first button of the prize dialog. Coins, leaves, EXP
 * and a level go to the game through the data listener on its GL thread, and a comma-separated
 * item list is added directly. An optional finish command is then run, and a stored notice ID is
 * reported once.
 */
package com.evsara.snsutils;

public class SNSPrizeDialogHandler implements SNSDialogListener {
	
	private int prizeCoin = 0;
	private int prizeLeaf = 0;
	private int prizeEXP = 0;
	private int nSetLevel = 0;
	private String finishAction = null;
	private String prizeItems = null;
	
	/**
	 * Zero or negative amounts and level are skipped when granting; items and action may be null
	 * or empty.
	 */
	public SNSPrizeDialogHandler(int coin, int leaf, int exp, String action, String items, int level)
	{
		prizeCoin = coin;
		prizeLeaf = leaf;
		prizeEXP = exp;
		finishAction = action;
		prizeItems = items;

		nSetLevel = level;
	}
	
	public void onButtonClick(int idx) 
	{
		// Only button index 0 claims the prize; other indices do nothing.
		if(idx == 0)
		{
			final SNSGameDataListener data = SNSConfigManager.getConfigManager().getGameDataListener();
			
			// Only the fixed resources run inside this GL-thread runnable; the item list below is
			// added on the calling thread.
			data.runOnGLThread(new Runnable(){
				@Override public void run()
				{
					// resource types: 1 coin, 2 leaf, 3 exp, 4 level
					if(prizeCoin > 0) data.addGameResource(1, prizeCoin);
					if(prizeLeaf > 0) data.addGameResource(2, prizeLeaf);
					if(prizeEXP > 0) data.addGameResource(3, prizeEXP);
					
					if(nSetLevel > 0) data.addGameResource(4, nSetLevel);
				}
			});
			
			if(prizeItems != null && prizeItems.length() > 0)
			{
				// Format is type:count pairs, e.g. "5:2,7:1" adds 2 of type 5 and 1 of type 7.
				// Pieces without a colon are skipped, and non-numeric parts throw
				// NumberFormatException.
				String[] items = prizeItems.split(",");
				for(int i = 0; i < items.length; i++) 
				{
					String[] row = items[i].split(":");
					if(row.length < 2) continue;
					
					int type = Integer.valueOf(row[0]);
					int count = Integer.valueOf(row[1]);
					
					if(type > 0 && count > 0) data.addGameResource(type, count);
				}
			}
			
			if(finishAction != null && finishAction.length() > 0)
			{
				SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				
				mgr.runCommand(finishAction);
				
				int noticeID = mgr.getNSDefaultInt("kPopupWindowTextNoticeID");
				if(noticeID > 0)
				{
					// Clearing the stored ID keeps a later claim from reporting the same notice
					// again.
					mgr.setNSDefaultValue("kPopupWindowTextNoticeID", null);
					SNSNoticeInfoRequest.reportNoticeRequet(noticeID+"", "2");
				}
			}
		}
	}
}
