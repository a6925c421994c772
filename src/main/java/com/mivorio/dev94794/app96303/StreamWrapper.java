/*
 * Wraps any input stream and changes only skip; reads pass straight through.
 */
package com.mivorio.dev94794.app96303;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets BitmapFactory.decodeStream read a slow network stream: skip() keeps going until it has
 * skipped n bytes or reached the end, where a plain network stream may skip none.
 */
final class StreamWrapper extends FilterInputStream {
	StreamWrapper(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = in.skip(n - total);
			// A zero skip may mean a stall, so one byte is read: -1 ends the loop, otherwise it
			// counts. E.g. n=100 with skips of 40 and then 0 gives 41 and goes on.
			if (skipped == 0) {
				if (read() < 0) break;
				skipped = 1;
			}
			total += skipped;
		}
		return total;
	}
}
