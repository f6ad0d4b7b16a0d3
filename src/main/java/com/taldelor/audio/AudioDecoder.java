/*
 * Turns received voice packets into a continuous 8000 Hz float PCM stream. decodePacket checks the
 * codec bits and the sample count, then queues the whole packet in the native jitter buffer or a
 * plain queue and signals the ReadyListener. fillOutput drains those packets, parses each one
 * again and decodes its payload. It appends samples to outBuffer until the requested count is
 * there, padding with silence and fading at stream start and end. In both methods, every
 * jitter-buffer call holds lock, and getOutput exposes outBuffer, whose first requiredSamples
 * entries are valid after fillOutput.
 */
package com.taldelor.audio;

import com.taldelor.model.PlaybackControl;
import com.taldelor.jni.JitterBufferPacket;
import com.taldelor.jni.Native;
import com.taldelor.service.PacketBuffer;
import com.taldelor.set.Globals;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioDecoder {
		
	public interface ReadyListener {
		void onReady(AudioDecoder decoder);
	}
	
	private final PlaybackControl playback;
	final int codec;
	private final boolean useJitterBuffer;						
	private long decoderHandle;
	private final Object lock;
	private final Queue<byte[]> rawQueue = new ConcurrentLinkedQueue<byte[]>();
	private final long jitterHandle;	
	private final Queue<JitterBufferPacket> packetQueue;
	private final int[] startOffset;
	float pcmBuffer[] = new float[320];
	private boolean wasAlive = true;
	private boolean terminated = false;

	
	private float[] outBuffer;
	private int readOffset = 0;
	private int writePos;
	private int frameSamples = 160;
	private float[] frameBuffer;	
	private int[] availCount = new int[1];
	private int underrunCount = 0;	
		
	private Queue<byte[]> frameQueue = new ConcurrentLinkedQueue<byte[]>();
	
	private float[] fadeIn;
	private float[] fadeOut;

	/**
	 * frameSamples becomes 960, six 160-sample frames, the most one decode may write, so
	 * frameBuffer holds one decode and outBuffer starts at two.
	 */
	public AudioDecoder(PlaybackControl p, int codec, boolean useJB, int fecflag) {
		this.playback = p;		
		this.codec = codec;
		this.useJitterBuffer = useJB;	
		this.frameSamples = 160 * 6;
		decoderHandle = Native.ailiaoDecoderCreate(8000, 1);		

		// lock and startOffset exist only in jitter-buffer mode. Without it, fillOutput takes the
		// packets from packetQueue instead.
		if (useJB) {
			lock = new Object();
			startOffset = new int[1];
			jitterHandle = Native.ailiao_buffer_init(80);
			Native.ailiao_buffer_ctl(jitterHandle, 0, new int[]{160*5});
			packetQueue = null;
		} else {
			packetQueue = new ConcurrentLinkedQueue<JitterBufferPacket>();
			jitterHandle = 0;
			startOffset = null;
			lock = null;
		}
		
		outBuffer = new float[frameSamples*2];	
		frameBuffer = new float[frameSamples];
		fadeIn = new float [160];
		fadeOut = new float [160];
		// Quarter sine over 160 samples: fadeIn[0]=0, fadeIn[80]≈0.707, fadeIn[159]≈1.0, and
		// fadeOut is the same curve reversed.
		final float mul = (float) (Math.PI / 320);
		for (int i=0; i<160; ++i) {
			final float sample = (float) Math.sin(i * mul);
			fadeOut[160-i-1] = sample;
			fadeIn[i] = sample;
		}
		Globals.logInfo(this, "Created");
	}

	public boolean decodePacket(PacketBuffer pds, byte[] dataBuffer, ReadyListener readyHandler) {
		int toc = pds.next();
		// The codec id sits in the top three bits of the first byte, so 0x60 gives (0x60>>5)&7 =
		// 3, which is accepted.
		final int codecType = (toc >> 5) & 7;
		boolean knownCodec = (codecType == 0) || (codecType == 3) || (codecType == 4);
		if(!knownCodec) return false;
		
		pds.readLong();
		long sequenceid = pds.readLong();	
		Globals.logError(this, "---------------------sequence id : "+sequenceid);		
		
		byte[] rawBuffer = null;
		// The scratch buffer comes from rawQueue, or is a fresh 512-byte one, and is handed back
		// at the end. The early return on a bad sample count skips handing it back.
		if (useJitterBuffer)
			rawBuffer = pollRawBuffer();
		
		final long s = pds.readLong();
		// The low 13 bits give the payload length, 0 to 8191 bytes, and bit 0x2000 is the end flag
		// that fillOutput reads.
		final int size = (int) (s & 0x1fff);
		if (size > 0) {
			final byte[] buf;
			if (useJitterBuffer && rawBuffer.length >= size) 
				buf = rawBuffer;
			else
				buf = new byte[size];
			
			pds.readBytes(buf, size);

			final int numFrames = Native.ailiaoPacketGetFrames(buf, size);
			final int samplesPerFrame = Native.ailiaoPacketGetSamplesPerFrame(buf, 8000);
			final int numSamples = numFrames * samplesPerFrame;
			// Only multiples of 320 samples pass: two 160-sample frames are accepted, three (480)
			// are rejected.
			if (numSamples % 320 != 0) 
				return false; 

	//jitter buffer 
			if (pds.isValid()) {
				JitterBufferPacket jbp = new JitterBufferPacket();
				jbp.data = dataBuffer;
				jbp.len = dataBuffer.length;
				
				if (this.useJitterBuffer) {
					// The int cast binds before the multiply, so sequence id 5 gives timestamp
					// 400.
					jbp.timestamp = (int) sequenceid * 80;
					jbp.span = numSamples;
					jbp.sequence = 0;
			
					synchronized(this.lock) {
						Native.ailiao_buffer_put(this.jitterHandle, jbp);
					}
				} 
				else {
					jbp.span = numSamples;
					this.packetQueue.add(jbp);
				}
				readyHandler.onReady(this);
			}			
		}
		
		if (useJitterBuffer) {
			enqueueRaw(rawBuffer);			
		}		
		return true;
	}
	
	public void enqueueRaw(byte[] buf) {
		rawQueue.add(buf);
	}

	public PlaybackControl getPlayback() {
		return playback;	
	}

	private void ensureCapacity(int newSize) {
		if (newSize > outBuffer.length) {
			outBuffer = Arrays.copyOf(outBuffer, newSize);
		}
	}
	
	/**
	 * The samples before readOffset went out on the previous call, so they are shifted away first,
	 * and the next call then drops the requiredSamples returned now. The method returns wasAlive
	 * as it stood on entry, so the caller sees false one call after the stream ends.
	 */
	public boolean fillOutput(int requiredSamples) {
			for (int i=readOffset; i<writePos; ++i)
				outBuffer[i-readOffset] = outBuffer[i];
			writePos -= readOffset;
			readOffset = requiredSamples;
		
			boolean alive;
			if (writePos < requiredSamples) {
				alive = this.wasAlive;				
			
				int samplesToProcess;

				while (writePos < requiredSamples) {
					samplesToProcess = 160;					
					ensureCapacity(writePos + frameSamples);		

					if (this.wasAlive) {
						
	//get packet from jitter buffer				
						this.availCount[0] = 0;
						// The plain queue has no timestamps, so it neither waits nor fades in.
						int currentTs = 1;
						if (useJitterBuffer) synchronized(this.lock) {
							currentTs = Native.ailiao_buffer_get_pointer_timestamp(this.jitterHandle);							
							Native.ailiao_buffer_ctl(this.jitterHandle, 3, this.availCount);
						}						
						
						float availPackets = this.availCount[0];
						// A pointer timestamp of 0 marks playback start. Silence is emitted while
						// fewer packets are available than the rounded-up average, until
						// underrunCount reaches 20. For example, an average of 2.3 needs 3
						// packets.
						if (currentTs == 0) {
							final int pktsneeded = (int) Math.ceil(playback.getAverageAvailable());
							if (availPackets < pktsneeded) {
								this.underrunCount++;					
									if (this.underrunCount < 20) {
										Arrays.fill(frameBuffer, 0);										
										System.arraycopy(frameBuffer, 0, outBuffer, writePos, samplesToProcess);
										writePos += samplesToProcess;
										continue;
									}								
							}
						}
						
					//get packet		
						if (frameQueue.isEmpty()) {
														
								// A packet is fetched only when the previous payload has been
								// decoded, so frameQueue never holds more than one payload.
								JitterBufferPacket pkt = new JitterBufferPacket();
								pkt.data = new byte[1024];
								pkt.len = 1024;
								pkt.timestamp = 0;
								pkt.span = 0;
								pkt.sequence = 0;
	
								final int getResult;
								if (!useJitterBuffer) {
									JitterBufferPacket queued = packetQueue.poll();
									if (queued != null) pkt = queued;
									getResult = queued != null ? 0 : 1;
								} else synchronized(this.lock) {
									getResult = Native.ailiao_buffer_get(this.jitterHandle, pkt, 80, this.startOffset);
								}
								if (getResult == 0) {
									byte[] dataBuf = new byte[pkt.len]; 
									System.arraycopy(pkt.data, 0, dataBuf, 0, pkt.len);
									PacketBuffer pds = new PacketBuffer(dataBuf);
									
									this.underrunCount = 0;										
															
									pds.next();
									pds.readLong();
									pds.readLong();
									
									terminated = false;
									final long s = pds.readLong();
									final int size = (int) (s & 0x1fff);
									if ((s & 0x2000) > 0) terminated = true;
									
									byte[] buffer = pds.readBlock(size);
									frameQueue.add(buffer);
									
									// The average jumps up at once but decays by 1% per packet, so
									// 4.0 with 2 packets available becomes 3.96.
									if (availPackets >= playback.getAverageAvailable()) {
										playback.setAverageAvailable(availPackets);
									} else {
										playback.setAverageAvailable(playback.getAverageAvailable() * 0.99f);
									}
									
								} else {
										
									if (useJitterBuffer) synchronized(this.lock) {
									Native.ailiao_buffer_update_delay(this.jitterHandle, null, null);
									}
						
									this.underrunCount++;
									// More than 100 misses in a row end the stream, and any
									// fetched packet resets the count to 0.
									if (this.underrunCount > 100) alive = false;
								}					
													
							}	
					
					//decode
											
							try{							
								// With nothing queued, the decoder gets a null packet and is asked
								// for 160 samples, so output keeps flowing while packets are
								// missing.
								if (frameQueue.isEmpty()){									
									samplesToProcess = Native.ailiaoDecodeFloat(this.decoderHandle, null, 0, frameBuffer, 160, 0);
								} else{
									byte[] packet = frameQueue.poll();
									samplesToProcess = Native.ailiaoDecodeFloat(this.decoderHandle, packet, packet.length, frameBuffer, frameSamples, 0);
									if (frameQueue.isEmpty() && useJitterBuffer) {																	
										synchronized(this.lock) {
											Native.ailiao_buffer_update_delay(this.jitterHandle, null, new int[1]);
										}
									}
									
									if (frameQueue.isEmpty() && terminated)
										alive = false;								
								}								
																
							} catch (Exception e){
								e.printStackTrace();
								samplesToProcess = 160;
							}								
						
						// Only the first 160 samples are shaped: they are faded out on the chunk
						// that ends the stream and faded in on a chunk decoded at playback start.
						if (!alive) {							
							for (int i=0; i<160; ++i)
								frameBuffer[i] = frameBuffer[i] * fadeOut[i];
						} else if (currentTs == 0) {						
							for (int i=0; i<160; ++i)
								frameBuffer[i] = frameBuffer[i] * fadeIn[i];
						}						
						
						if (useJitterBuffer) synchronized(this.lock) {
							// One tick per 160 decoded samples, so 960 samples give 6 ticks.
							for(int i=samplesToProcess / 160; i >0; i--)
								Native.ailiao_buffer_tick(this.jitterHandle);
						}						
					
					
					} else {
						// Nothing here sets wasAlive true again, so every later call yields
						// 160-sample chunks of silence and returns false.
						Arrays.fill(frameBuffer, 0);
					}
					
					System.arraycopy(frameBuffer, 0, outBuffer, this.writePos, samplesToProcess);					
					this.writePos += samplesToProcess;	
					
				} // while				
					
			} else {
				alive = this.wasAlive;
			}
			
			final boolean result = this.wasAlive;
			this.wasAlive = alive;	
		return result;			
		}

	
		public float[] getOutput() {
			return outBuffer;
		}
		
		private byte[] pollRawBuffer() { 
			byte[] buf = rawQueue.poll();
			if (buf == null)
				buf = new byte[512];
			return buf;
		}		
			
		@Override
		protected final void finalize() {
			Native.ailiaoDecoderDestroy(this.decoderHandle);
			Native.ailiao_buffer_destroy(this.jitterHandle);
		}


}
