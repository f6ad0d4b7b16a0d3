package com.zalvinia.slots;

import com.evsara.snsutils.SNSConfigManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Item data for the slots tests. */
public class SlotsFixture {

	/** An item data file in the config path, hashed as SNSLoadItemsRequest stores it. */
	public static void itemFile(String name, String text) throws Exception {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		Files.write(new File(mgr.getConfigPath(), name).toPath(), mgr.addHashToSaveData(text).getBytes(StandardCharsets.UTF_8));
	}
}
