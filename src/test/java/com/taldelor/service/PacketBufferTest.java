/*
 * Checks PacketBuffer's variable-length integer layout byte for byte, in both directions, and how
 * reads that run past the buffer end mark it invalid.
 */
package com.taldelor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PacketBufferTest {

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	@Test
	public void writesAndReadsMumbleVarints() {
		// Values sit at the edges of each length class; 16384 (0x4000) needs three bytes: 0xc0
		// followed by 0x40 and 0x00.
		long[] values = { 127, 128, 16383, 16384, 2097152, 268435456, 4294967296L, 10 | 0x2000 };
		// 10 | 0x2000 is 8202, which takes the two-byte form 0x80 | 0x20 = 0xa0, then 0x0a.
		byte[][] layouts = { bytes(0x7f), bytes(0x80, 0x80), bytes(0xbf, 0xff), bytes(0xc0, 0x40, 0x00),
				bytes(0xe0, 0x20, 0x00, 0x00), bytes(0xf0, 0x10, 0x00, 0x00, 0x00),
				bytes(0xf4, 0, 0, 0, 1, 0, 0, 0, 0), bytes(0xa0, 0x0a) };
		for (int i = 0; i < values.length; i++) {
			byte[] buf = new byte[16];
			PacketBuffer out = new PacketBuffer(buf);
			out.writeLong(values[i]);
			assertArrayEquals("layout of " + values[i], layouts[i], Arrays.copyOf(buf, out.size()));
			PacketBuffer in = new PacketBuffer(layouts[i]);
			assertEquals(values[i], in.readLong());
			assertTrue(in.isValid());
		}
	}

	@Test
	public void readingPastTheEndMakesItInvalid() {
		PacketBuffer in = new PacketBuffer(bytes(0x80, 0x05, 1, 2));
		// 0x80 0x05 is the two-byte form of 5, followed by a two-byte block.
		assertEquals(5, in.readLong());
		assertArrayEquals(bytes(1, 2), in.readBlock(2));
		assertTrue(in.isValid());
		// Requesting one byte beyond the end is what clears validity.
		in.readBlock(1);
		assertFalse(in.isValid());

		// 0xc0 opens a three-byte value but only two bytes exist, so the read invalidates.
		PacketBuffer truncated = new PacketBuffer(bytes(0xc0, 0x40));
		truncated.readLong();
		assertFalse(truncated.isValid());
	}
}
