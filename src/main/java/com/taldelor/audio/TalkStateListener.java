/*
 * Callback interface reporting an integer talk state for a PlaybackControl user.
 */
package com.taldelor.audio;

import com.taldelor.model.PlaybackControl;

public interface TalkStateListener {

	public void onTalkState(PlaybackControl user, int state);

}
