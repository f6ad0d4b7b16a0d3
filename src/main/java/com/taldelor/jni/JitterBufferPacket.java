package com.taldelor.jni;

/** A packet as the speexdsp jitter buffer holds it. */
public class JitterBufferPacket {
	public byte[] data;
	public int len;
	public int timestamp;
	public int span;
	public int sequence;
}
