package com.nortevik.io;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.util.functional.FutureIO;

/**
 * Opens a file for reading one byte range of it.
 */
public final class RangeFetcher {

  private RangeFetcher() {
  }

  /**
   * Opens the file of {@code status} on {@code fs}, using the status that the caller already has
   * instead of asking the store for it again, and returns the stream positioned at {@code offset}.
   * The caller reads at most {@code length} bytes from it and closes it.
   */
  public static FSDataInputStream fetch(
      FileSystem fs, FileStatus status, long offset, long length) throws IOException {
    FSDataInputStream stream =
        FutureIO.awaitFuture(fs.openFile(status.getPath()).withFileStatus(status).build());
    stream.seek(offset);
    return stream;
  }
}
