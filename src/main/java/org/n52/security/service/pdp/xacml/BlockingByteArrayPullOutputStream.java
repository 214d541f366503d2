package org.n52.security.service.pdp.xacml;

import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Output stream whose bytes another thread pulls as chunks: written bytes are handed out as
 * byte arrays of at most the chunk size, when a chunk is full, on flush and on close. A write
 * waits while the stream holds its maximum of bytes; {@link #hasNext()} waits for the next chunk
 * or the end of the stream.
 */
public class BlockingByteArrayPullOutputStream extends OutputStream implements Iterator<byte[]> {

	private final int m_maxBytes;

	private final ArrayDeque<byte[]> m_chunks = new ArrayDeque<byte[]>();

	private final byte[] m_pending;

	private int m_pendingLength;

	/**
	 * Bytes in queued chunks plus pending bytes; only next() lowers it.
	 */
	private int m_heldBytes;

	private boolean m_closed;

	public BlockingByteArrayPullOutputStream(int maxBytes, int chunkSize) {
		m_maxBytes = maxBytes;
		m_pending = new byte[chunkSize];
	}

	@Override
	public void write(int b) {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public synchronized void write(byte[] bytes, int offset, int length) {
		while (length > 0) {
			// Pending bytes count as held but the reader cannot see them. They are handed out
			// before waiting, or writer and reader could wait on each other for good.
			while (m_heldBytes >= m_maxBytes) {
				handOutPending();
				waitForChange();
			}
			// Limited by the input left, the room in the chunk and the room under the maximum.
			// Example: chunkSize 4, max 10, 3 pending, 9 held, 5 to write gives min(5, 1, 1) = 1.
			int count = Math.min(length, Math.min(m_pending.length - m_pendingLength, m_maxBytes - m_heldBytes));
			System.arraycopy(bytes, offset, m_pending, m_pendingLength, count);
			m_pendingLength += count;
			m_heldBytes += count;
			offset += count;
			length -= count;
			if (m_pendingLength == m_pending.length) {
				handOutPending();
			}
		}
	}

	@Override
	public synchronized void flush() {
		handOutPending();
	}

	@Override
	public synchronized void close() {
		handOutPending();
		m_closed = true;
		notifyAll();
	}

	public synchronized boolean hasNext() {
		// After close this still returns true while chunks remain, and false once they are
		// drained.
		while (m_chunks.isEmpty() && !m_closed) {
			waitForChange();
		}
		return !m_chunks.isEmpty();
	}

	public synchronized byte[] next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		byte[] chunk = m_chunks.poll();
		m_heldBytes -= chunk.length;
		// Wakes a writer waiting for room.
		notifyAll();
		return chunk;
	}

	private void handOutPending() {
		if (m_pendingLength > 0) {
			// Copied, since m_pending is reused for the next chunk.
			m_chunks.add(Arrays.copyOf(m_pending, m_pendingLength));
			m_pendingLength = 0;
			notifyAll();
		}
	}

	private void waitForChange() {
		try {
			wait();
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the exception is unchecked because write and hasNext
			// declare none.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting on the chunked stream", e);
		}
	}
}
