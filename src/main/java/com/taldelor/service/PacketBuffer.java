package com.taldelor.service;

/**
 * Mumble's packet data stream over a byte array: varints (big-endian, the length in the high bits
 * of the first byte), raw bytes and blocks. Reading or writing past the end clears the valid flag
 * instead of throwing.
 */
public class PacketBuffer {
	private final byte[] buf;
	private int offset;
	private boolean ok = true;

	public PacketBuffer(byte[] data) {
		buf = data;
	}

	public void rewind() {
		offset = 0;
		ok = true;
	}

	public boolean isValid() {
		return ok;
	}

	/**
	 * Returns the number of bytes written or read so far.
	 */
	public int size() {
		return offset;
	}

	/**
	 * Returns the next byte, from 0 to 255, or 0 past the end.
	 */
	public int next() {
		if (offset < buf.length)
			return buf[offset++] & 0xff;
		ok = false;
		return 0;
	}

	public void readBytes(byte[] dst, int len) {
		if (len < 0 || offset + len > buf.length) {
			ok = false;
			return;
		}
		System.arraycopy(buf, offset, dst, 0, len);
		offset += len;
	}

	public byte[] readBlock(int len) {
		byte[] block = new byte[Math.max(len, 0)];
		readBytes(block, len);
		return block;
	}

	public long readLong() {
		long v = next();
		if ((v & 0x80) == 0)
			return v & 0x7f;
		if ((v & 0xc0) == 0x80)
			return (v & 0x3f) << 8 | next();
		if ((v & 0xe0) == 0xc0)
			return (v & 0x1f) << 16 | (long) next() << 8 | next();
		if ((v & 0xf0) == 0xe0)
			return (v & 0x0f) << 24 | (long) next() << 16 | (long) next() << 8 | next();
		if ((v & 0xfc) == 0xf0)
			return readFixed(4);
		if ((v & 0xfc) == 0xf4)
			return readFixed(8);
		ok = false;
		return 0;
	}

	private long readFixed(int bytes) {
		long v = 0;
		for (int i = 0; i < bytes; i++)
			v = v << 8 | next();
		return v;
	}

	public void writeLong(long value) {
		if ((value & 0xffffffffffffff80L) == 0) {
			put(value);
		} else if ((value & 0xffffffffffffc000L) == 0) {
			put(value >> 8 | 0x80);
			put(value);
		} else if ((value & 0xffffffffffe00000L) == 0) {
			put(value >> 16 | 0xc0);
			put(value >> 8);
			put(value);
		} else if ((value & 0xfffffffff0000000L) == 0) {
			put(value >> 24 | 0xe0);
			put(value >> 16);
			put(value >> 8);
			put(value);
		} else if ((value & 0xffffffff00000000L) == 0) {
			put(0xf0);
			writeFixed(value, 4);
		} else {
			put(0xf4);
			writeFixed(value, 8);
		}
	}

	private void writeFixed(long value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--)
			put(value >> (8 * i));
	}

	public void append(byte[] data) {
		if (offset + data.length > buf.length) {
			ok = false;
			return;
		}
		System.arraycopy(data, 0, buf, offset, data.length);
		offset += data.length;
	}

	private void put(long b) {
		if (offset < buf.length)
			buf[offset++] = (byte) b;
		else
			ok = false;
	}
}
