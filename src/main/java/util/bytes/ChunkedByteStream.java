package util.bytes;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Output stream that keeps its bytes in a list of chunks. When it grows it allocates a new chunk
 * and does not copy bytes already written. Writes and toByteArray synchronize on this.
 */
public class ChunkedByteStream extends OutputStream
{
	private static final byte[] EMPTY = new byte[0];
	private List<byte[]> buffers;
	/**
	 * count is the total number of bytes written. bufferStart is the stream offset of
	 * currentBuffer's first byte, so count - bufferStart is the next write position inside
	 * currentBuffer.
	 */
	private int bufferIndex;
	private int bufferStart;
	private int count;
	private byte[] currentBuffer;

	private byte[] getBuffer(int index)
	{
		return buffers.get(index);
	}

	/**
	 * Moves to the next chunk, reusing one already in the list if there is one.
	 */
	private void addBuffer(int newCount)
	{
		if (bufferIndex < buffers.size() - 1)
		{
			bufferStart += currentBuffer.length;
			bufferIndex++;
			currentBuffer = getBuffer(bufferIndex);
		} else
		{
			int newBufferSize;
			if (currentBuffer == null)
			{
				// The first chunk takes the requested size exactly. A size of 0 is allowed, and
				// the first write then adds a chunk.
				newBufferSize = newCount;
				bufferStart = 0;
			} else
			{
				// A new chunk is at least twice the current one. After a full 1024-byte first
				// chunk, writing one more byte allocates 2048 bytes.
				newBufferSize = Math.max(currentBuffer.length << 1, newCount - bufferStart);
				bufferStart = bufferStart + currentBuffer.length;
			}
			bufferIndex++;
			currentBuffer = new byte[newBufferSize];
			buffers.add(currentBuffer);
		}
	}

	public ChunkedByteStream()
	{
		this(1024);
	}

	/**
	 * Creates a new ChunkedByteStream with the specified initial buffer
	 * capacity.
	 *
	 * @param initialBufferSize the initial buffer size in bytes.
	 */
	public ChunkedByteStream(int initialBufferSize)
	{
		super();
		buffers = new ArrayList<>();
		if (initialBufferSize < 0)
		{
			throw new IllegalArgumentException("Negative initial size: " + initialBufferSize);
		}
		addBuffer(initialBufferSize);
	}

	/**
	 * Closing a {@code ChunkedByteStream} has no effect.
	 */
	@Override
	public void close()
	{

	}

	public synchronized byte[] toByteArray()
	{
		// Returns the shared empty array. Otherwise the result is a fresh copy.
		if (count == 0)
		{
			return EMPTY;
		}
		byte[] newArray = new byte[count];
		int pos = 0;
		int remaining = count;
		int x = 0;
		while (x < buffers.size())
		{
			byte[] buffer = getBuffer(x);
			// The last chunk is only partly filled, so no more than the bytes still owed are
			// copied.
			int length = Math.min(buffer.length, remaining);
			System.arraycopy(buffer, 0, newArray, pos, length);
			pos += length;
			remaining -= length;
			if (remaining == 0)
			{
				break;
			}
			x++;
		}
		return newArray;
	}

	/**
	 * Returns the content of this ChunkedByteStream as a String, translating
	 * bytes into characters with the default character encoding. In order to
	 * ease this we create a new string directly from ChunkedByteStream.toByteArray()
	 *
	 * @return String converted from ChunkedByteStream buffer, using
	 * the default character encoding.
	 * @see ChunkedByteStream#toByteArray()
	 */
	@Override
	public String toString()
	{
		// Decodes with the platform default charset.
		return new String(toByteArray());
	}

	/**
	 * Writes {@code len} bytes from the specified byte array starting at offset
	 * {@code offset} to this {@code ChunkedByteStream}.
	 *
	 * @param buffer the buffer to be written.
	 * @param offset the initial position in the byte array to begin writing from.
	 * @param len    the maximum number of bytes to be written to the stream.
	 */
	@Override
	public void write(byte[] buffer, int offset, int len)
	{
		// The last test catches int overflow of offset + len, which wraps to a negative number.
		if (offset >= 0 && offset <= buffer.length && len >= 0 &&
				(offset + len) <= buffer.length && (offset + len) >= 0)
		{
			// Empty writes return before taking the lock.
			if (len == 0)
			{
				return;
			}
			synchronized (this)
			{
				int end = offset + len;
				int newCount = count + len;
				int inBufferPos = count - bufferStart;
				while (len > 0)
				{
					int part = Math.min(len, currentBuffer.length - inBufferPos);
					// end - len is the source position of the first byte not yet copied.
					System.arraycopy(buffer, end - len,
							currentBuffer, inBufferPos, part);
					len -= part;
					if (len > 0)
					{
						addBuffer(newCount);
						inBufferPos = 0;
					}
				}
				// count advances only after every byte is in place.
				count = newCount;
			}
		} else
		{
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Writes the specified byte {@code oneByte} to the OutputStream. Only the low
	 * order byte of the integer {@code oneByte} is written.
	 *
	 * @param oneByte the byte to be written.
	 */
	@Override
	public synchronized void write(int oneByte)
	{
		int inBufferPos = count - bufferStart;
		// The current chunk is full, so a new one is started before storing.
		if (inBufferPos == currentBuffer.length)
		{
			int newSize = count + 1;
			addBuffer(newSize);
			inBufferPos = 0;
		}
		// The cast keeps only the low 8 bits.
		currentBuffer[inBufferPos] = (byte) oneByte;
		count++;
	}
}
