/*
 * Wraps the native echo canceller for 8000 Hz audio in 160-sample frames. init creates and resets
 * it, and reset clears the counters and native state without recreating it. feedPlayback hands it
 * far-end audio. process runs one near-end frame through it and gathers two 160-sample results
 * into one 320-sample output.
 */
package com.taldelor.audio;

import com.taldelor.jni.Native;

import java.util.LinkedList;

public class AecProcessor implements EchoCanceller {
	
	private final Object lock = new Object();
	protected LinkedList<short[]> playbackQueue = new LinkedList<short[]>();
	private short[] frameBuffer;
	private int frameCount;
	private short[] farendBuffer;

	
	public void init(){
		this.frameCount=0;
		this.frameBuffer=new short[320];
		this.farendBuffer=new short[160];
		Native.ailiaoCreate(8000, 160);
		Native.ailiaoReset();
	}
	
	@Override
	public void reset(){
		this.frameCount=0;
		this.frameBuffer=new short[320];
		this.farendBuffer= new short[160];
		Native.ailiaoReset();
	}
	
	@Override
	public void feedPlayback(short[] playbackData){	
		// The samples saved by the previous call are passed first, and this call's data is then
		// stored for the next one. More than 160 samples would overflow farendBuffer.
		Native.ailiaoBufferFarend(farendBuffer, farendBuffer.length);
	
		if(playbackData.length>0)
			System.arraycopy(playbackData, 0, farendBuffer, 0, playbackData.length);
		
	}
	
	@Override
	public Boolean process(short[] nearEndData, short[] aecNearEndData, int size){
		return this.processFrame(nearEndData, aecNearEndData, null);
	}
	
    public Boolean processFrame(short[] recordBuffer, short[] outbuffer, short[] playBuffer) { 
    	short[] processedFrame = new short[160];
    	int ret;
    	Boolean result;
    	
    	ret = Native.ailiaoProcess(recordBuffer, playBuffer, processedFrame, processedFrame.length, 0);
  	
        if(ret==1){
        	System.arraycopy(processedFrame, 0, frameBuffer, frameCount*160, processedFrame.length);
        	frameCount++;
		}
  
		// Two successful calls fill offsets 0 and 160, and the second copies all 320 samples out
		// and returns true, so output comes every other frame.
		if(frameCount==2){
			frameCount=0;
			System.arraycopy(frameBuffer, 0, outbuffer, 0, 320);
			result=true;
		} else{
			result=false;
		}	
		
    	return result;
    }  
    
    @Override
    public void clearQueue(){
    	synchronized(lock){
			playbackQueue.clear();
    	}
    }
}
