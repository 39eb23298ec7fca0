package com.dalmeria.studio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for BitmapFactory.decodeStream, which fails on slow streams
 * when skip() returns 0 before the end of the data. Here skip() keeps going,
 * reading a byte whenever skipping makes no progress, until n bytes are
 * skipped or the stream ends.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0L) {
				if (read() < 0) {
					break; // we reached EOF
				}
				bytesSkipped = 1; // we read one byte
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
