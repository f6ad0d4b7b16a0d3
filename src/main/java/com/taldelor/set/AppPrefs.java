package com.taldelor.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {
    private final SharedPreferences prefs;

    public AppPrefs(Context ctx) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Always reports the device as supported.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * Both flags read the default shared preferences. Until a key is stored, FEC stays off and the
     * background service stays on.
     */
    public boolean isFecEnabled() {
        return prefs.getBoolean("fecflag", false);
    }

    public boolean isBackgroundServiceEnabled() {
        return prefs.getBoolean("bgservice", true);
    }

    /**
     * Voice server host that replaces the one the channel string names; null when unset.
     */
    public String getVoiceHost() {
        return prefs.getString("voice_host", null);
    }
}
