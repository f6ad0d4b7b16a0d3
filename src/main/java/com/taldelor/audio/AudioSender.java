/*
 * Captures microphone audio on its own thread and sends it as encoded UDP packets at 8000 Hz. The
 * constructor picks the first capture rate the device supports and sets up the encoder and, when
 * needed, a resampler. run reads 20 ms chunks, resamples them to 160 samples and passes them
 * through the shared echo canceller. It then encodes and sends each 320-sample frame the canceller
 * returns. When the loop ends by interruption, error or a failed recorder, the recorder is
 * released and a final packet flagged as end of talk is sent.
 */
package com.taldelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.taldelor.jni.Native;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.PacketBuffer;
import com.taldelor.set.Globals;

import java.util.LinkedList;

public class AudioSender implements Runnable {	
	private final AiLiaoService service;
	private final short[] captureBuffer;
	private final long resamplerHandle;
	private int timestamp;
	private int packetCount;

	/**
	 * These are static, so every instance shares the rate chosen by the latest constructor.
	 */
	private static int sampleRate, chunkSamples;
	private int minBufferSize;
	private int audioSource;
	private int bitrate;
	private long encoderHandle;
	private int codec;
	private Boolean speaking;
	private byte[] encodeBuffer;
	private int encodedLen;
	private int frameSeq;
	private EchoCanceller echoCanceller;
	
	private final int maxPending = 4;
	private final LinkedList<byte[]> pendingOutput = new LinkedList<byte[]>();	
	private final LinkedList<short[]> pendingPcm = new LinkedList<short[]>();
	
	private final short[] resampleOut = new short[160];
	private short[] encodeInput = new short[320];
	
	private boolean talkStatePending = true;	

	public AudioSender(AiLiaoService service, int codecId) {
		this.service = service;
		this.codec = codecId;
		this.packetCount = 0;
		this.audioSource = MediaRecorder.AudioSource.DEFAULT;
		this.bitrate = 16000;
		this.speaking = false;
		this.echoCanceller = AiLiaoService.m_ec;		
		// 16000 * 2 / 400 = 80 bytes, the fixed payload size that sendPacket sends.
		this.encodeBuffer = new byte[bitrate * 2 / 400];

		final int[] sampleRates = new int[] { 8000, 16000, 44100, 48000 };

		int minSize = -1;
		for (int rate : sampleRates) {
			minSize = AudioRecord.getMinBufferSize(rate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (minSize > 0) {
				sampleRate = rate;
				break;
			}
		}

		this.minBufferSize = minSize;
		if (this.minBufferSize < 0)
			throw new RuntimeException("No recording sample rate found");
		// 20 ms of audio: 8000 Hz gives 160 samples, and 16000 Hz gives 320, which the resampler
		// turns into 160.
		chunkSamples = sampleRate / 50;
		captureBuffer = new short[chunkSamples];
		encoderHandle = Native.ailiaoEncoderCreate(8000, 1, 2048); 
		Native.ailiaoEncoderCtl(encoderHandle, 4006, 0);
		Native.ailiaoEncoderCtl(encoderHandle, 4002, bitrate);
		
		if (sampleRate != 8000)
			resamplerHandle = Native.ailiao_resampler_init(1, sampleRate, 8000, 3); 
		else
			resamplerHandle = 0;	
		
		synchronized(AiLiaoService.m_ec) {
			if (this.echoCanceller != null)
				echoCanceller.reset();		
		}
			
	}
	
	@Override
	public final void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		this.frameSeq = 0;
		this.timestamp = 0;		
		AudioRecord ar = null;
		try {
			ar = new AudioRecord(this.audioSource, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					this.minBufferSize * 2);
			
			if (ar.getState() != AudioRecord.STATE_INITIALIZED) return;
			Globals.logInfo(this, "start recording:");
			ar.startRecording();

			while (!Thread.interrupted()) {				
				final int read = ar.read(this.captureBuffer, 0,
						chunkSamples);
				final boolean canSpeak = this.service.bCanSpeak.get();
				// While speaking is not allowed, chunks are still read and dropped, so the
				// recorder keeps draining, and the next packet sent reports the talk state again.
				if (!canSpeak) {
					talkStatePending = true;
					continue;
				}
				if (read == AudioRecord.ERROR_BAD_VALUE
						|| read == AudioRecord.ERROR_INVALID_OPERATION)
					throw new RuntimeException("" + read);
				else {					
					this.timestamp += 2;	
					final short[] resampleBuffer;
					if (resamplerHandle != 0) {
						resampleBuffer = resampleOut;
						int[] in_len = new int[] {this.captureBuffer.length};
						int[] out_len = new int[] {resampleBuffer.length};

						Native.ailiao_resampler_process_int(resamplerHandle,	0, captureBuffer, in_len, resampleBuffer, out_len);
					} else {
						resampleBuffer = this.captureBuffer;
					}		

					synchronized(AiLiaoService.m_ec) {
						if (this.echoCanceller != null){
							// The canceller returns true with 320 samples in encodeInput every
							// second call. If it is null, speaking stays false and nothing is
							// encoded.
							speaking = echoCanceller.process(resampleBuffer, encodeInput, resampleBuffer.length);
						}
					}
	
					if (speaking) {
						this.encodedLen = Native.ailiaoEncode(this.encoderHandle, encodeInput, 320, encodeBuffer, 1500);
						if (this.encodedLen > 0) {
							sendPacket(false);
						}
					}
				}
			}// while
		} finally {
			// always release the recorder and send the end-of-talk packet
			if (ar != null)
				ar.release();
			// The end packet's timestamp lies two chunk steps past the last chunk's.
			this.timestamp += 4;
			talkStatePending = true;		
			// The end packet carries a frame of silence, not the last frame again.
			this.encodedLen = Native.ailiaoEncode(this.encoderHandle, new short[320], 320, encodeBuffer, 1500);
			sendPacket(true);
		}
	}	
	
	private void sendPacket(boolean end) {

		this.frameSeq = 0;
		final byte[] packetBuf = new byte[1024];
		PacketBuffer pds = new PacketBuffer(packetBuf);		

//Tocbyte
		// The codec sits in the top three TOC bits, where the decoder reads (toc >> 5) & 7.
		int toc = ((service.getCodec() << 5)) & 0xff;

		packetBuf[0]= (byte) toc;
		pds.rewind();	
		pds.next();
		this.packetCount += 1;
					
		// The packet is written as the TOC byte, the timestamp less 4, the length header, then the
		// payload.
		pds.writeLong(this.timestamp - 4);
		
		// The length is always encodeBuffer.length (80), not encodedLen, and 0x2000 marks the end
		// packet: 80 | 0x2000 = 8272.
		final long header = encodeBuffer.length 	| (end ? 0x2000 : 0);
		
		pds.writeLong(header);
		pds.append(encodeBuffer);
			
		service.sendUdpMessage(packetBuf, pds.size());
		// The talk state is reported once per spell of talk: 1 on the first packet after a start
		// or pause, and 0 with the end packet.
		if (talkStatePending) {
			service.setTalkState(end ? 0 : 1);
			talkStatePending = false;
		}
	}
	
	/**
	 * Frees the native resampler, when one exists, and the encoder when the object is collected.
	 */
	@Override
	protected final void finalize() {
		if (resamplerHandle != 0)
			Native.ailiao_resampler_destroy(resamplerHandle);
		Native.ailiaoEncoderDestroy(encoderHandle);
	}
}
