package com.evsara.snsutils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

// zlib (RFC 1950) compression
public class ZLibUtils
{
	public static byte[] compress(byte[] data)
	{
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		try {
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return out.toByteArray();
	}
}
