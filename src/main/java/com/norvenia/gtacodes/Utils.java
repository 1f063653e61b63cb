/*
 * Moves bytes between streams through one 1024-byte buffer reused for every read.
 */
package com.norvenia.gtacodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * Copies everything left in is to os; neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int count;
		while ((count = is.read(buffer)) != -1) {
			// Only the count read is written.
			os.write(buffer, 0, count);
		}
	}
}
