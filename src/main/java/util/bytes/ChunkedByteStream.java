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
	private void addBuffer(int i)
	{
		if (bufferIndex < buffers.size() - 1)
		{
			bufferStart += currentBuffer.length;
			bufferIndex++;
			currentBuffer = getBuffer(bufferIndex);
		} else
		{
			int a;
			if (currentBuffer == null)
			{
				// The first chunk takes the requested size exactly. A size of 0 is allowed, and
				// the first write then adds a chunk.
				a = i;
				bufferStart = 0;
			} else
			{
				// A new chunk is at least twice the current one. After a full 1024-byte first
				// chunk, writing one more byte allocates 2048 bytes.
				a = Math.max(currentBuffer.length << 1, i - bufferStart);
				bufferStart = bufferStart + currentBuffer.length;
			}
			bufferIndex++;
			currentBuffer = new byte[a];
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
		int d = 0;
		int c = count;
		int x = 0;
		while (x < buffers.size())
		{
			byte[] buffer = getBuffer(x);
			// The last chunk is only partly filled, so no more than the bytes still owed are
			// copied.
			int length = Math.min(buffer.length, c);
			System.arraycopy(buffer, 0, newArray, d, length);
			d += length;
			c -= length;
			if (c == 0)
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
				int r = count + len;
				int d = count - bufferStart;
				while (len > 0)
				{
					int c = Math.min(len, currentBuffer.length - d);
					// end - len is the source position of the first byte not yet copied.
					System.arraycopy(buffer, end - len,
							currentBuffer, d, c);
					len -= c;
					if (len > 0)
					{
						addBuffer(r);
						d = 0;
					}
				}
				// count advances only after every byte is in place.
				count = r;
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
		int d = count - bufferStart;
		// The current chunk is full, so a new one is started before storing.
		if (d == currentBuffer.length)
		{
			int newSize = count + 1;
			addBuffer(newSize);
			d = 0;
		}
		// The cast keeps only the low 8 bits.
		currentBuffer[d] = (byte) oneByte;
		count++;
	}
}
