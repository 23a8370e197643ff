/*
 * Holds a stream-copying helper. CopyStream reads 4096-byte chunks until read returns -1, writes
 * each chunk as it is read and flushes at the end; ImageLoader uses it to save a download to its
 * cache file.
 */
package cz.solvivel.citybee.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Copies everything from is to os. Neither stream is closed; that is left to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		os.flush();
	}
}
