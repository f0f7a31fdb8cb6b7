/*
 * Reads a stream to its end in 4096-byte chunks, then decodes all bytes as UTF-8; the caller
 * closes the stream.
 */
package com.easytech.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CheckVersion
{
	public static String convertStreamToString(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int n; (n = is.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
