package com.nortevik.sql.io.parquet.prefetching;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over the fetched bytes of a PrefetchedConsecutiveChunks, addressed by file position:
 * it starts at the first byte of the range and can be moved with seek. Reads wait for the fetch.
 */
class PrefetchedConsecutiveChunksInputStream extends InputStream {
  private final PrefetchedConsecutiveChunks chunks;
  private long position;

  PrefetchedConsecutiveChunksInputStream(PrefetchedConsecutiveChunks chunks) {
    this.chunks = chunks;
    this.position = chunks.getFileOffset();
  }

  private long end() {
    return chunks.getFileOffset() + chunks.getLength();
  }

  /** Moves the stream to the file position {@code pos}, which must lie in the fetched range. */
  void seek(long pos) throws IOException {
    if (pos < chunks.getFileOffset() || pos > end()) {
      throw new EOFException("Position " + pos + " is outside the fetched range ["
          + chunks.getFileOffset() + ", " + end() + ")");
    }
    position = pos;
  }

  long getPos() {
    return position;
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xFF);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    chunks.waitForFetch();
    if (len == 0) {
      return 0;
    }
    if (position >= end()) {
      return -1;
    }
    int n = (int) Math.min(len, end() - position);
    chunks.copyTo(position, b, off, n);
    position += n;
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = Math.max(0, Math.min(n, end() - position));
    position += skipped;
    return skipped;
  }

  @Override
  public int available() {
    return (int) Math.min(Integer.MAX_VALUE, end() - position);
  }

  /**
   * Reads {@code buffer.length} bytes from file position {@code pos}, leaving the stream after
   * them.
   */
  void readFully(long pos, byte[] buffer) throws IOException {
    seek(pos);
    readFully(buffer, 0, buffer.length);
  }

  /** Reads exactly {@code len} bytes into {@code buffer} from the current position. */
  void readFully(byte[] buffer, int off, int len) throws IOException {
    chunks.waitForFetch();
    if (position + len > end()) {
      throw new EOFException("Reading " + len + " bytes at " + position
          + " passes the end of the fetched range at " + end());
    }
    chunks.copyTo(position, buffer, off, len);
    position += len;
  }
}
