/*
 * Exposes a StreamConnection's audio as an InputStream in one of two modes chosen by bufferSize.
 * With a positive size, a pooled background task copies the source in 4096-byte chunks into a pipe
 * of that size, and read() drains the pipe. If the source fails or ends short of contentLength,
 * the task reconnects from the bytes already received and keeps going. Otherwise the constructor
 * copies the whole source into a temporary file before returning, and reads come from a
 * RandomAccessFile over it. close() cancels the task, which also stops reconnecting.
 */
package com.valrelor.beat.audio.io;

import org.apache.commons.io.IOUtils;

import android.util.Log;

import com.valrelor.beat.concurrent.NamedExecutors;
import com.valrelor.beat.utils.L;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class AudioBufferingInputStream extends InputStream {

	private static final ExecutorService service = NamedExecutors.newCachedThreadPool("Audio Buffering");
	private final StreamConnection source;
	public boolean buffering;
	public RandomAccessFile raf;

	private PipedInputStream pipedInput;
	private PipedOutputStream pipedOutput;
	private InputStream sourceStream;
	private Future<?> bufferingTask;

	public long contentLength;
	private final String keepUrl;

	private AudioBufferingInputStream(final StreamConnection source, final int bufferSize, final String keepUrl) throws IOException {
		this.source = source;
		sourceStream = source.in;
		contentLength = source.contentLength;
		buffering = bufferSize > 0 && bufferSize != -1;
		this.keepUrl = keepUrl;
		raf = null;

		if (buffering) {
			pipedInput = new PipedInputStream(bufferSize);
			pipedOutput = new PipedOutputStream(pipedInput);
			final AudioBufferingInputStream stream = this;
			bufferingTask = service.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// buffering is public and is checked again here; if it was turned off
						// before the task ran, the task falls back to the temp-file copy.
						if (!stream.buffering) {
							stream.runDirtyBufferingImpl();
							return;
						}
						byte[] data = new byte[4096];
						int downloadBytes = 0;
						while (true) {
							int len;
							try {
								len = stream.sourceStream.read(data, 0, data.length);
								if (len <= 0) {
									new StringBuilder("hasNextSource?:: ").append(false);
									// A stream that ends short becomes an IOException, so the
									// catch below treats it like a dropped connection and
									// reconnects.
									if (stream.contentLength != 1024 * -1L && downloadBytes < stream.contentLength) {
										final StringBuilder append = new StringBuilder("downloadBytes < contentLength(").append(downloadBytes).append(" < ").append(stream.contentLength).append(")");
										throw new IOException("required resurrecting -- " + append.toString());
									}
									return;
								}
								downloadBytes += len;
							} catch (IOException e1) {
								// close() cancels this task, so an IOException caused by closing
								// ends the task instead of starting a reconnect.
								if (stream.bufferingTask.isCancelled()) {
									return;
								}

								Log.w("beat.decoder", "Audio stream aborted. resurrecting... " + e1);
								L.r("AudioBuffering resurrecting... " + e1);

								// reconnect from the current offset, retrying up to 100 times
								for (int i = 0; i < 100; i++) {
									Thread.sleep(500);
									try {
										new StringBuilder("streamConnection::resurrect with ").append(downloadBytes).append("bytes / ").append(keepUrl);
										// The new request starts at startOffset plus the bytes
										// read since the last connect. Example: startOffset 0 with
										// 100000 bytes read reconnects at 100000; that becomes the
										// new startOffset, and 50000 more bytes later reconnect at
										// 150000.
										StreamConnection connection = StreamConnection.create(source.parent, source.startOffset + downloadBytes, source.quality, keepUrl);
										if (connection == null) throw new IOException("connection failed");
										// The old connection is closed and its fields are
										// overwritten in place, so the source object the caller
										// holds now carries the new socket and streams.
										source.close();
										source.sock = connection.sock;
										source.in = connection.in;
										source.out = connection.out;
										source.startOffset = connection.startOffset;
										source.contentLength = connection.contentLength;
										source.preview = connection.preview;
										stream.sourceStream = stream.source.in;

										// Counting restarts at 0 and contentLength takes the new
										// connection's value, so the short-stream check compares
										// against what this connection should deliver.
										downloadBytes = 0;
										stream.contentLength = stream.source.contentLength;
										break;
									} catch (IOException e2) {
										e2.printStackTrace();
									}
								}
								continue;
							}
							// Blocks while the pipe is full until read() drains it, which keeps
							// the data held in memory to bufferSize.
							stream.pipedOutput.write(data, 0, len);
						}
					} catch (IOException e) {
						// stream aborted or closed; nothing more to buffer
					} catch (Exception e3) {
						e3.printStackTrace();
					} finally {
						// Closing pipedOutput lets read() see the end of data once the pipe is
						// drained.
						IOUtils.closeQuietly(sourceStream, pipedOutput);
					}
				}
			});
		} else {
			try {
				runDirtyBufferingImpl();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public AudioBufferingInputStream(final StreamConnection source, final int bufferSize) throws IOException {
		this(source, bufferSize, null);
	}

	/**
	 * Copies the rest of sourceStream into a temp file and opens it for reading; this blocks until
	 * the source ends.
	 */
	private void runDirtyBufferingImpl() throws IOException, InterruptedException {
		final File tempFile = File.createTempFile("bpc", ".dat");
		tempFile.deleteOnExit();
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempFile);
			bos = new BufferedOutputStream(fos);
			IOUtils.copy(sourceStream, bos, 4096);
			raf = new RandomAccessFile(tempFile.getAbsolutePath(), "r");
		} finally {
			IOUtils.closeQuietly(bos, fos);
			// Unlinking does not close open descriptors, so the already-open RandomAccessFile can
			// still read the data after the file is deleted.
			tempFile.delete();
		}
	}

	@Override
	public int read() throws IOException {
		throw new UnsupportedOperationException("Don't try to read 1 byte each time for AudioBufferingInputStream!");
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
		if (buffering) {
			int size;
			int len;
			// Keeps reading until byteCount is filled. At the end of the pipe it returns what was
			// read so far, or -1 if nothing was read.
			for (size = 0; size < byteCount; size += len) {
				len = pipedInput.read(buffer, byteOffset + size, byteCount - size);
				// Example: for byteCount 8192, with 4096 and then 3000 bytes arriving before the
				// pipe closes, the call returns 7096 and the next call returns -1.
				if (len <= 0) return size == 0 ? -1 : size;
			}
			return size;
		} else {
			// If the temp file was never opened, reads report end of stream.
			return raf == null ? -1 : raf.read(buffer, byteOffset, byteCount);
		}
	}

	@Override
	public int available() throws IOException {
		if (buffering || raf == null) throw new UnsupportedOperationException();
		return 0;
	}

	@Override
	public boolean markSupported() {
		return buffering || raf != null ? false : false;
	}

	@Override
	public void close() throws IOException {
		// Cancelling with interrupt lets the task stop at its next IOException or sleep rather
		// than reconnect.
		if (bufferingTask != null) bufferingTask.cancel(true);
		IOUtils.closeQuietly(pipedInput, pipedOutput, sourceStream);
		if (!buffering && raf != null) raf.close();
	}

	@Override
	public synchronized void reset() throws IOException {
		if (buffering) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		// InputStream.skip reads and discards through read(byte[], int, int), so in buffering mode
		// skipping consumes data from the pipe.
		return super.skip(byteCount);
	}

}
