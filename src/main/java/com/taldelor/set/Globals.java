/*
 * Holds two version constants and logging entry points whose bodies are empty, so every log call
 * returns without effect.
 */
package com.taldelor.set;

// Logging hooks are intentionally no-ops.
public class Globals {
    public static final int PROTOCOL_VERSION = 0x10203;
    public static final int CELT_VERSION = 0x8000000b;

    public static void logError(Object obj, String str) {

    }

    public static void logError(Object obj, String str, Throwable t) {

    }

    public static void logWarn(Object obj, String str) {

    }

    public static void logWarn(Object obj, String str, Throwable t) {

    }

    public static void logInfo(Object obj, String str) {

    }

    public static void logDebug(Object obj, String str) {

    }

    /**
     * Takes a long instead of a message and, like the others, discards it.
     */
    public static void logInfonumber(Object obj, long l) {

    }
}
