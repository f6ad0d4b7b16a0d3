package com.taldelor.model;

/**
 * A channel member as the voice service tracks it, with the jitter statistics its decoder keeps.
 */
public class PlaybackControl {
	public int sessionId;
	public String userName;
	public int channelId;
	public int status;
	public boolean muted;
	public boolean deafened;
	public boolean recording;
	public boolean elevated;
	/** 0 passive, 1 talking, 2 whispering, 3 shouting. */
	public int talkState;

	private float averageAvailable;

	public float getAverageAvailable() {
		return averageAvailable;
	}

	public void setAverageAvailable(float averageAvailable) {
		this.averageAvailable = averageAvailable;
	}
}
