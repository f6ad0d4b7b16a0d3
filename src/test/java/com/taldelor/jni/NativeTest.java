/*
 * Runs the native codec and jitter-buffer entry points in the sequence the audio classes use them
 * and checks that signal gets through. A 500 Hz tone is encoded into 80-byte packets, timestamped,
 * queued in the jitter buffer and drained one tick per 160 decoded samples, with null-data decodes
 * filling the gaps. A Goertzel measure then shows the tone still carries most of the output
 * energy. Two further tests run AecProcessor's pairing of 160-sample frames and AudioDecoder fed
 * with server-framed packets.
 */
package com.taldelor.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldelor.audio.AecProcessor;
import com.taldelor.audio.AudioDecoder;
import com.taldelor.model.PlaybackControl;
import com.taldelor.service.PacketBuffer;

import java.util.Arrays;

import org.junit.Test;

/** The JNI glue (src/main/jni/ailiao.c) driven the way AudioSender, AudioDecoder and AecProcessor drive it. */
public class NativeTest {

	/** Goertzel power of freq Hz at 8 kHz over x[from, to). */
	private static double power(float[] x, int from, int to, double freq) {
		// Goertzel coefficient for freq at 8 kHz; with freq 500 it is 2·cos(π/8), about 1.848.
		final double k = 2 * Math.cos(2 * Math.PI * freq / 8000);
		double s1 = 0, s2 = 0;
		for (int i = from; i < to; i++) {
			// Second-order recurrence: each sample adds to the resonator state, and s1 and s2 hold
			// the last two outputs.
			final double s = x[i] + k * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		// Squared magnitude of the frequency bin, computed from the final two states.
		return s1 * s1 + s2 * s2 - k * s1 * s2;
	}

	@Test
	public void nativeThroughAudioSendersSettings() {
		// Encoder and decoder both run at 8000 Hz mono, so one 320-sample frame is 40 ms.
		final long encoder = Native.ailiaoEncoderCreate(8000, 1, 2048);
		Native.ailiaoEncoderCtl(encoder, 4006, 0);
		Native.ailiaoEncoderCtl(encoder, 4002, 16000);
		final long decoder = Native.ailiaoDecoderCreate(8000, 1);
		final long jitter = Native.ailiao_buffer_init(80);
		Native.ailiao_buffer_ctl(jitter, 0, new int[] { 160 * 5 });

		final int packets = 25;
		final short[] pcm = new short[320];
		final byte[] encodeBuffer = new byte[80];
		// Room for packets + 10 iterations of up to 320 samples each, plus 960 samples for the
		// largest single decode.
		final float[] out = new float[(packets + 10) * 320 + 960];
		final float[] frameBuffer = new float[960];
		int written = 0, got = 0, end = 0;
		// The 10 extra iterations put nothing and keep draining, so packets still held in the
		// buffer come out.
		for (int p = 0; p < packets + 10; p++) {
			if (p < packets) {
				// 40 ms of a 500 Hz tone, encoded as AudioSender does: 80 bytes, max 1500.
				for (int i = 0; i < 320; i++)
					pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * (p * 320 + i) / 8000));
				// Each 320-sample frame must encode to exactly 80 bytes, the size the jitter get
				// later asserts.
				assertEquals(80, Native.ailiaoEncode(encoder, pcm, 320, encodeBuffer, 1500));
				final int frames = Native.ailiaoPacketGetFrames(encodeBuffer, 80);
				final int samplesPerFrame = Native.ailiaoPacketGetSamplesPerFrame(encodeBuffer, 8000);
				assertEquals(1, frames);
				assertEquals(320, samplesPerFrame);
				// Put as AudioDecoder does: the sender's sequence advances 4 per packet, timestamp = sequence * 80.
				final int sequence = 4 * p;
				final JitterBufferPacket jbp = new JitterBufferPacket();
				// encodeBuffer is reused on every iteration, so the put gets its own array.
				jbp.data = encodeBuffer.clone();
				jbp.len = 80;
				// Timestamp is 320·p; for example p = 3 gives sequence 12 and timestamp 960,
				// exactly one span after packet 2.
				jbp.timestamp = sequence * 80;
				jbp.span = frames * samplesPerFrame;
				Native.ailiao_buffer_put(jitter, jbp);
			}
			// Get as AudioDecoder's fillOutput does, one tick per 160 decoded samples.
			final JitterBufferPacket pkt = new JitterBufferPacket();
			// 1024 is the capacity offered to get, which replaces len with the stored packet's
			// length.
			pkt.data = new byte[1024];
			pkt.len = 1024;
			int samples;
			// A return of 0 means a packet came out; anything else is treated as a gap.
			if (Native.ailiao_buffer_get(jitter, pkt, 80, new int[1]) == 0) {
				assertEquals(80, pkt.len);
				final byte[] packet = Arrays.copyOf(pkt.data, pkt.len);
				samples = Native.ailiaoDecodeFloat(decoder, packet, packet.length, frameBuffer, 960, 0);
				got++;
				// end tracks the last sample of real decoded audio, so trailing concealment is
				// left out of the measurement.
				end = written + samples;
			} else {
				// Null data with 160 asks the decoder for exactly 160 samples of fill.
				samples = Native.ailiaoDecodeFloat(decoder, null, 0, frameBuffer, 160, 0);
				assertEquals(160, samples);
			}
			// Advances the buffer in step with playback: 320 samples give two ticks and a
			// 160-sample fill gives one.
			for (int i = samples / 160; i > 0; i--)
				Native.ailiao_buffer_tick(jitter);
			System.arraycopy(frameBuffer, 0, out, written, samples);
			written += samples;
		}
		assertEquals(packets, got);
		// From after the codec's start-up to the last decoded packet, 500 Hz carries most of the energy.
		double total = 0;
		// The first 800 samples (100 ms) are skipped as codec start-up.
		for (int i = 800; i < end; i++)
			total += out[i] * out[i];
		// For a sine of amplitude A over N samples, power is about (A·N/2)², so 2·power/N ≈
		// A²·N/2, which is that sine's energy; this makes tone comparable with total.
		final double tone = 2 * power(out, 800, end, 500) / (end - 800);
		assertTrue("tone share " + tone / total, tone > 0.8 * total);
		Native.ailiaoEncoderDestroy(encoder);
		Native.ailiaoDecoderDestroy(decoder);
		Native.ailiao_buffer_destroy(jitter);
	}

	@Test
	public void aecProcessorHandsOut320SamplesEverySecondFrame() {
		// init must come before the first process call.
		final AecProcessor aec = new AecProcessor();
		aec.init();
		final short[] near = new short[160];
		for (int i = 0; i < 160; i++)
			near[i] = (short) (4000 * Math.sin(2 * Math.PI * i / 16));
		for (int call = 0; call < 6; call++) {
			final short[] out = new short[320];
			final boolean ready = aec.process(near, out, 160);
			// Calls 1, 3 and 5 return true; the even calls only buffer their 160 samples.
			assertEquals("call " + call, call % 2 == 1, ready);
			// When ready, both 160-sample halves carry the processed frames.
			if (ready)
				for (int half = 0; half < 2; half++) {
					// A long is needed because 160 squares of up to 32767² (about 1.07e9 each)
					// exceed the int range.
					long energy = 0;
					for (int i = 0; i < 160; i++)
						energy += out[half * 160 + i] * out[half * 160 + i];
					assertTrue("call " + call + " half " + half, energy > 0);
				}
		}
	}

	@Test
	public void decoderWithoutJitterBufferPlaysWhatItReceives() {
		final long encoder = Native.ailiaoEncoderCreate(8000, 1, 2048);
		Native.ailiaoEncoderCtl(encoder, 4006, 0);
		Native.ailiaoEncoderCtl(encoder, 4002, 16000);
		// A decoder fed directly, with no jitter buffer in the loop.
		final AudioDecoder decoder = new AudioDecoder(new PlaybackControl(), 4, false, 0);
		final short[] pcm = new short[320];
		final byte[] encoded = new byte[80];
		for (int p = 0; p < 5; p++) {
			for (int i = 0; i < 320; i++)
				pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * (p * 320 + i) / 8000));
			assertEquals(80, Native.ailiaoEncode(encoder, pcm, 320, encoded, 1500));
			// As the server relays it: Opus header, sender's session, sequence, size (the last one ends the talk).
			final byte[] packet = new byte[1024];
			// 4 << 5 is 0x80, putting 4 in the top three bits of the header byte.
			packet[0] = (byte) (4 << 5);
			final PacketBuffer pds = new PacketBuffer(packet);
			pds.next();
			pds.writeLong(9);
			pds.writeLong(4 * p);
			// On p = 4 the size 80 becomes 0x2050, still written as a two-byte varint.
			pds.writeLong(80 | (p == 4 ? 0x2000 : 0));
			pds.append(encoded);
			// Trims the packet to the bytes actually written so the decoder sees no trailing
			// zeros.
			final byte[] data = Arrays.copyOf(packet, pds.size());
			assertTrue(decoder.decodePacket(new PacketBuffer(data), data, d -> { }));
		}
		double energy = 0;
		for (int call = 0; call < 5; call++) {
			// Each of the five 320-sample outputs corresponds to one relayed packet.
			assertTrue("call " + call, decoder.fillOutput(320));
			for (int i = 0; i < 320; i++)
				energy += decoder.getOutput()[i] * decoder.getOutput()[i];
		}
		assertTrue(energy > 0);
		// A sixth request fails because the packet flagged on p = 4 closed the stream.
		assertFalse("ended after the last packet", decoder.fillOutput(320));
		Native.ailiaoEncoderDestroy(encoder);
	}
}
