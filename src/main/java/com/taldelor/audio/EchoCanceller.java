/*
 * Contract for echo cancellers: far-end feed, near-end processing, queue clearing and reset.
 */
package com.taldelor.audio;

public interface EchoCanceller {
		
	public void feedPlayback(short[] playbackData);
	
	public Boolean process(short[] nearEndData, short[] aecNearEndData, int size);
	
	public void clearQueue();
		
	public void reset();
}
