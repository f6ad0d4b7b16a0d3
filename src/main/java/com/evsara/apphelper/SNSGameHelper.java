/*
 * Sets shared platform flags in SNSConfigManager and supplies default game config values when the
 * base helper returns none. getHelper hands out one lazily built instance. Its constructor
 * overwrites the platform, Kindle device, GameCircle and debug flags each time it runs.
 */
package com.evsara.apphelper;

import com.evsara.apphelperbase.SNSGameHelperBase;
import com.evsara.snsutils.SNSConfigManager;

public final class SNSGameHelper extends SNSGameHelperBase {

	protected static SNSGameHelper gHelper = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static SNSGameHelper getHelper() {
		if (gHelper == null) {
			gHelper = new SNSGameHelper();
		}
		return gHelper;
	}

	public SNSGameHelper() {
		super();
		SNSConfigManager.PLATFORM_CURRENT = 0;

		SNSConfigManager.AMAZON_GAMECIRCLE_USE = false;

		SNSConfigManager.DEVICE_KINDLE_HD_CURRENT = 0;
		SNSConfigManager.DEBUG_MODE = false;
	}

	@Override
	public String getGameConfigParam(int key) {
		String value = super.getGameConfigParam(key);
		// Fall back to built-in defaults when the base helper has no value
		if (value == null) {
			if (key == 1) {
				value = "PLACEHOLDER_MARKET_ID";

			} else if (key == 2) {
				// Key 2's default depends on the platform flag: 1 gives "30" and any other value
				// gives "0".
				if ( SNSConfigManager.PLATFORM_CURRENT == 1) {
					value = "30";
				} else {
					value = "0";
				}
			} else if (key == 3) {
				value = "topslotstitansway";

			} else if (key == 5) {
				value = "titanslot";

			} else if (key == 7) {
				value = "SlotsTitan";
			} else {
				// Keys with no default return the base helper's null.
				return value;
			}
		}

		return value;
	}

	@Override
    public String getGoogleLicenseKey() {
        // XOR-masked license key (placeholder)
        int []strs = new int[] {
    };
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<strs.length;i++) {
            // Each element is XORed with both constants and appended as one char.
            int v = strs[i] ^ 0x64 ^ 0x7e;
            sb.append((char)v);
        }
        return sb.toString();
    }

}
