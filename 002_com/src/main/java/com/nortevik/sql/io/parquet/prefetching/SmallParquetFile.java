/*
 * Treats a Parquet file as a single prefetch chunk: its whole byte range is loaded once, and the
 * footer and reader are then built from those in-memory bytes. queueFetches hands the optional row
 * index reader and then the file itself to the shared prefetch queue. getSize reports the full
 * file length, and fetch starts loading bytes 0 to that length. getReader throws until fetch has
 * run, then caches one reader, and close releases the buffer and the queue's accounting for it.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.io.RowIndexFilterProvider;
import com.nortevik.sql.io.caching.CachingUtils;
import com.nortevik.sql.io.parquet.CachingParquetFooterReader;
import com.nortevik.sql.io.parquet.FileStatsContainer;
import com.nortevik.sql.io.parquet.Footer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.ParquetReadOptions;
import org.apache.spark.sql.execution.datasources.parquet.ParquetFilterPredicateFactory;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.memory.MemoryAllocator;
import org.apache.spark.util.JavaFrameProfiler;

/**
 * Like a ParquetFile, but opened files will prefetch the entire file.
 */
class SmallParquetFile extends ParquetFile implements ParquetPrefetchQueue.Chunk {
  /**
   * Stays null until fetch runs; getReader treats null as not yet fetched, and close uses it to
   * decide whether anything must be freed.
   */
  private PrefetchedConsecutiveChunks entireFile = null;

  SmallParquetFile(
      Path filePath,
      FileSystem fileSystem,
      FileStatsContainer fileStatsContainer,
      StructType parquetRequestedSchema,
      ParquetFilterPredicateFactory parquetFilterFactory,
      ParquetReadOptions options,
      Configuration configuration,
      FileStatus currentFileStatus,
      RowIndexFilterProvider rowIndexFilterProvider,
      ParquetPrefetchQueue prefetchQueue,
      MemoryAllocator allocator) {
    super(
        filePath,
        fileSystem,
        fileStatsContainer,
        parquetRequestedSchema,
        parquetFilterFactory,
        options,
        configuration,
        currentFileStatus,
        rowIndexFilterProvider,
        prefetchQueue,
        allocator);
  }

  @Override
  public void queueFetches(ParquetPrefetchQueue prefetchQueue) {
    if (prefetchingRowIndexReader != null) {
      prefetchingRowIndexReader.queueFetches(prefetchQueue);
    }
    // The file is queued after its row index reader, so the deletion vector is handed to the queue
    // first.
    prefetchQueue.add(this);

  }

  @Override
  public long getSize() {
    // The chunk size is the full file length, so a 5 MB file needs 5 MB of prefetch budget no
    // matter how many columns are requested.
    return fileStatsContainer.getFileStatus().getLen();
  }

  @Override
  public void fetch(ExecutorService fetchThreadPool) {
    FileStatus fileStatus = fileStatsContainer.getFileStatus();
    // Offset 0 with the full length covers every byte, so footer reads and row group reads are
    // both served from this one chunk.
    entireFile = new PrefetchedConsecutiveChunks(
        /* pendingStatus = */ fileStatus,
        /* fileSystem = */ fileSystem,
        /* fileOffset = */ 0L,
        /* length = */ fileStatus.getLen(),
        /* metrics = */ metrics,
        /* configuration = */ configuration,
        /* fetchThreadPool = */ fetchThreadPool,
        allocator);
  }

  @Override
  public PrefetchingParquetFileReader getReader() throws IOException {
    // Repeated calls return the same reader and do not re-read the footer.
    if (fileReader != null) {
      return fileReader;
    }

    if (entireFile == null) {
      throw new IllegalStateException("openReader() was called before scheduleFetches().");
    }

    CachingParquetFooterReader cachingParquetFooterReader =
        new CachingParquetFooterReader(configuration, new FooterByteReader());
    FileStatus cachedFileStatus = fileStatsContainer.getFileStatus();

    // The footer bytes come from FooterByteReader, which reads the prefetched chunk.
    final Footer footer = cachingParquetFooterReader.readFooterFromStorage(configuration, filePath,
        cachedFileStatus, fileSystem, null /*listener*/, CachingUtils.isParquetCachingOnForPath(filePath, configuration));

    fileReader = JavaFrameProfiler.record("Parquet", "SmallParquetFile.PrefetchingParquetFileReader", () ->
        new PrefetchingParquetFileReader(this, footer, allocator, entireFile));

    return fileReader;
  }

  @Override
  public void close() throws IOException {
    super.close();
    // Freeing only when a chunk exists, then nulling it, keeps a second close from freeing it
    // twice.
    if (entireFile != null) {
      entireFile.free();
      entireFile = null;
      prefetchQueue.free(this);
    }
  }

  private class FooterByteReader implements CachingParquetFooterReader.ByteReader {
    @Override
    public byte[] read(FileSystem fileSystem, FileStatus fileStatus) throws IOException {
      return JavaFrameProfiler.record("Parquet", "SmallParquetFile.readFooterBytes", () -> {
        final long fileLength = Footer.checkFileLen(fileStatus);

        try (PrefetchedConsecutiveChunksInputStream stream = entireFile.openStream()) {
          // The trailing 8 bytes of the file hold the footer length.
          byte[] footerLengthBytes = new byte[8];
          // For a 1000-byte file this reads bytes 992 to 999.
          stream.readFully(fileLength - 8L, footerLengthBytes);

          int footerLength = Footer.getFooterLength(fileStatus, footerLengthBytes);

          byte[] footerBytes = new byte[footerLength];
          // The read ends at the file end, so with length 1000 and footerLength 200 it reads bytes
          // 800 to 999.
          stream.readFully(fileLength - footerBytes.length, footerBytes);

          return footerBytes;
        }
      });
    }
  }
}
