/*
 * Wraps an InputStream so that reads end early once the owning task reports it is cancelled. Its
 * skip also keeps making progress when the wrapped stream skips zero bytes.
 */
package jp.quatenex.common.android.image;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A modified flushedInputStream to cancel reading to InputStream.
 */
public class CancelableFlushedInputStream extends FilterInputStream {

	/**
	 * May be null, in which case the stream never cancels and reads like a plain filter.
	 */
	private CancelledAware task;

	public CancelableFlushedInputStream(InputStream inputStream, CancelledAware task) {
		super(inputStream);
		this.task = task;
	}

	@Override
	public int read() throws IOException {
		// Cancellation is checked once per call, so a read already in progress finishes. Returning
		// -1 makes the caller treat the stream as ended.
		if (task != null && task.cancelled()) {
			if (ImageLogger.canDebug())
				ImageLogger.debug(String.format("stop read() since task(%s) is cancelled.", task));
			
			return -1;
		} else {
			return super.read();
		}
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (task != null && task.cancelled()) {
			if (ImageLogger.canDebug())
				ImageLogger.debug(String.format("stop read() since task(%s) is cancelled.", task));
			
			return -1;
		} else { 
			return super.read(buffer, byteOffset, byteCount);
		}
	}
	
	@Override
	public long skip(long byteCount) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < byteCount) {
			// The wrapped skip can return 0 before the end of the stream, so one byte is read to
			// force progress. For example, skip(10) with results 4 and then 0 plus one byte read
			// reaches 5 and loops again.
			long bytesSkipped = this.in.skip(byteCount - totalBytesSkipped);
			if (bytesSkipped == 0L) {
				// This goes through the cancellation check, so a cancelled task ends skip with a
				// short count.
				int b = this.read();
				if (b < 0) {
					break; // we reached EOF
				} else {
					bytesSkipped = 1; // we read one byte
				}
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
