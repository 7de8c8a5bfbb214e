/*
 * Reads a window of a file that starts at a byte offset and ends after a given length, through a
 * RandomAccessFile the stream opens itself instead of a wrapped stream. A counter of the bytes
 * consumed inside the window bounds every read, skip and available call. mark saves that counter,
 * and reset restores it and seeks the file to offset plus the mark. md5 hashes whatever is left of
 * the window and then resets, so a caller that marks first can read the same bytes again after
 * hashing.
 */
package com.welreren.oms.invoker.service.resource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

/**
 * Input stream restricted to a byte range of a file, starting at a given offset.
 */
public class FileBoundsInputStream extends FilterInputStream {
	private final long offset;
	private final long length;
	private final RandomAccessFile randomAccessFile;
	/**
	 * Counter value saved by mark; it stays 0 until mark is called, so a reset without a mark
	 * rewinds to the start of the window.
	 */
	private long mark = 0;

	/**
	 * Bytes consumed since the start of the window; read, skip and available compare it against
	 * length.
	 */
	private long currentPosition = 0;

	public FileBoundsInputStream(@NotNull final Path aPath, final long aOffset, final int aLength) throws IOException {
		// No stream is wrapped; the overrides below read from randomAccessFile instead.
		super(null);
		offset = aOffset;
		length = aLength;
		randomAccessFile = new RandomAccessFile(aPath.toFile(), "r");
		randomAccessFile.seek(offset);
	}

	@Override
	public int read() throws IOException {
		if(currentPosition < length) {
			final int result = randomAccessFile.read();
			if(result != -1) {
				currentPosition++;
			}
			return result;
		}
		else {
			return -1;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		randomAccessFile.seek(offset + mark);
		currentPosition = mark;
	}

	@Override
	public synchronized void mark(final int readLimit) {
		mark = currentPosition;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public long skip(final long n) throws IOException {
		final long toSkip = Math.min(n, Math.min(length - currentPosition,
				randomAccessFile.length() - randomAccessFile.getFilePointer()));
		if(toSkip <= 0) return 0;
		randomAccessFile.seek(randomAccessFile.getFilePointer() + toSkip);
		currentPosition += toSkip;
		return toSkip;
	}

	@Override
	public int available() throws IOException {
		// Uses the same bound as skip, clamped to the int range because the window and the file
		// can be longer than an int can count.
		final long remaining = Math.min(length - currentPosition,
				randomAccessFile.length() - randomAccessFile.getFilePointer());
		return (int) Math.max(0, Math.min(remaining, Integer.MAX_VALUE));
	}

	@Override
	public void close() throws IOException {
		randomAccessFile.close();
	}

	@Override
	public int read(@NotNull final byte[] aBytes, int aOffset, int aLength) throws IOException {
		if(currentPosition >= length) return -1;
		final long remaining = length - currentPosition;
		if(aLength > remaining) aLength = (int) remaining;
		final int bytesRead = randomAccessFile.read(aBytes, aOffset, aLength);
		if(bytesRead > 0) {
			currentPosition += bytesRead;
		}
		return bytesRead;
	}

	@NotNull
	public String md5() throws IOException {
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");

			final byte[] buffer = new byte[1024];
			int len;

			// read(buffer) goes through the bounded read above, so hashing stops at the end of the
			// window and not at the end of the file.
			while((len = read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}

			// rewind to the marked position after hashing
			reset();
			final byte[] digest = md.digest();
			final StringBuilder hexString = new StringBuilder();

			for(final byte b : digest) {
				// Each digest byte becomes two lowercase hex digits, which gives a 32-character
				// string.
				hexString.append(String.format("%02x", b));
			}

			return hexString.toString();
		} catch(final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
