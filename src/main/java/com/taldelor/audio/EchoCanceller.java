package com.taldelor.audio;

public interface EchoCanceller {
		
	public void feedPlayback(short[] playbackData);
	
	public Boolean process(short[] nearedData, short[] aecNearedData, int size);
	
	public void clearQueue();
		
	public void reset();
}
