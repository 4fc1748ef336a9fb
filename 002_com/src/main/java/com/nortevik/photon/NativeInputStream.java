package com.nortevik.photon;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.spark.unsafe.Platform;

/**
 * The NativeInputStream is a wrapper around a stream for use by photon code only.
 *
 * It provides a native interface for reading data from a stream.
 */
public class NativeInputStream implements Closeable {
  private static final int BUFFER_SIZE = 1024 * 4;

  private InputStream inputStream;
  private byte[] buffer;
  private boolean isOpen;

  public NativeInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
    this.buffer = new byte[BUFFER_SIZE];
    this.isOpen = true;
  }

  /**
   * Data is copied through a 4 KB heap buffer. The result is less than size only when the stream
   * ends, and it is 0 when size is not positive.
   */
  public long read(long addr, long size) throws IOException {
    assert isOpen;
    long totalRead = 0;

    while (size > 0) {
      int n = (int) Math.min(size, BUFFER_SIZE);
      int read = inputStream.read(buffer, 0, n);

      if (read <= 0) {
        break;
      }

      Platform.copyMemory(buffer, Platform.BYTE_ARRAY_OFFSET, null, addr + totalRead, read);
      totalRead += read;
      size -= read;
    }
    return totalRead;
  }

  @Override
  public void close() throws IOException {
    // close may be called only once. A second call trips the assertion when assertions are
    // enabled.
    assert isOpen;
    buffer = null;
    inputStream.close();
    isOpen = false;
  }
}
