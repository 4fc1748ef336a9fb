/*
 * Copies bytes from native memory to a Java OutputStream through one reusable heap buffer; closing
 * drops the buffer, and that is also how the closed state is tracked.
 */
package com.nortevik.photon;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.spark.unsafe.Platform;

public class NativeOutputStream implements Closeable {
  private final static int DEFAULT_BUFFER_SIZE = 4096;

  private int bufferSize;

  private OutputStream outputStream;

  private byte[] buffer;

  public NativeOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
    bufferSize = DEFAULT_BUFFER_SIZE;
    buffer = new byte[bufferSize];
  }

  public NativeOutputStream(
      OutputStream outputStream,
      int bufferSize) {
    this.outputStream = outputStream;
    this.bufferSize = bufferSize;
    buffer = new byte[bufferSize];
  }

  /**
   * Sends numBytes starting at address dataPtr in chunks of at most bufferSize. For example, 10000
   * bytes with the default 4096 buffer go out as 4096, 4096 and 1808. A count of zero writes
   * nothing.
   */
  public void write(long numBytes, long dataPtr) throws IOException {
    if (buffer == null) {
      throw new IOException("Stream was closed.");
    }

    while (numBytes > 0) {
      int size = (int) Math.min(numBytes, bufferSize);
      Platform.copyMemory(null, dataPtr, buffer, Platform.BYTE_ARRAY_OFFSET, size);
      outputStream.write(buffer, 0, size);
      dataPtr += size;
      numBytes -= size;
    }
  }

  @Override
  public void close() throws IOException {
    outputStream.close();
    buffer = null;
  }

  public boolean isClosed() {
    return buffer == null;
  }
}
