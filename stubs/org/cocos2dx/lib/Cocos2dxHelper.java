// Stand-in for the cocos2d-x engine's Cocos2dxHelper: there is no GL thread here, so work meant
// for it is queued on the main looper.
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
	public static void runOnGLThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
