package com.taldelor.jni;

/**
 * JNI glue (src/main/jni/ailiao.c) onto libopus (encoder, decoder, packet queries) and speexdsp
 * (jitter buffer, resampler, echo canceller). Handles are native pointers held in a long.
 */
public class Native {
	static {
		System.loadLibrary("ailiao");
	}

	public static native long ailiaoEncoderCreate(int sampleRate, int channels, int application);

	public static native int ailiaoEncoderCtl(long encoder, int request, int value);

	public static native int ailiaoEncode(long encoder, short[] pcm, int frameSize, byte[] data, int maxDataBytes);

	public static native void ailiaoEncoderDestroy(long encoder);

	public static native long ailiaoDecoderCreate(int sampleRate, int channels);

	/**
	 * A null data asks for loss concealment, and a negative result throws.
	 */
	public static native int ailiaoDecodeFloat(long decoder, byte[] data, int len, float[] pcm, int frameSize, int decodeFec);

	public static native void ailiaoDecoderDestroy(long decoder);

	public static native int ailiaoPacketGetFrames(byte[] data, int len);

	public static native int ailiaoPacketGetSamplesPerFrame(byte[] data, int sampleRate);

	public static native long ailiao_buffer_init(int step);

	public static native void ailiao_buffer_destroy(long jitter);

	public static native void ailiao_buffer_put(long jitter, JitterBufferPacket packet);

	public static native int ailiao_buffer_get(long jitter, JitterBufferPacket packet, int desiredSpan, int[] startOffset);

	public static native int ailiao_buffer_get_pointer_timestamp(long jitter);

	public static native void ailiao_buffer_tick(long jitter);

	public static native int ailiao_buffer_ctl(long jitter, int request, int[] value);

	public static native int ailiao_buffer_update_delay(long jitter, JitterBufferPacket packet, int[] startOffset);

	public static native long ailiao_resampler_init(int channels, int inRate, int outRate, int quality);

	public static native int ailiao_resampler_process_int(long resampler, int channel, short[] in, int[] inLen, short[] out, int[] outLen);

	public static native void ailiao_resampler_destroy(long resampler);

	/**
	 * Creates the echo canceller, one process-wide state guarded by a mutex in the glue.
	 */
	public static native void ailiaoCreate(int sampleRate, int frameSize);

	public static native void ailiaoReset();

	public static native void ailiaoBufferFarend(short[] farend, int len);

	/**
	 * Returns 1 when a processed frame was written to out.
	 */
	public static native int ailiaoProcess(short[] near, short[] far, short[] out, int len, int delay);
}
