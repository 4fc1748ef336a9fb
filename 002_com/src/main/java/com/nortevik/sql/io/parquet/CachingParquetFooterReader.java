package com.nortevik.sql.io.parquet;

import com.nortevik.sql.DatabricksSQLConf;
import com.nortevik.sql.acl.fs.CredentialPassthroughFileSystem;
import com.nortevik.sql.io.FileSystemCache;
import com.nortevik.sql.io.caching.CachingUtils;
import com.nortevik.sql.io.caching.DiskCache;
import com.nortevik.sql.io.caching.ParquetFooterCache;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.bytes.BytesUtils;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.spark.util.DatabricksUtils;
import org.apache.spark.util.JavaFrameProfiler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Handles the reading of parquet footer, making use of Databricks' Parquet Metadata Cache. */
public class CachingParquetFooterReader {

  /**
   * Counts footer reads that go to storage; it is shared by every reader instance and both cache
   * kinds.
   */
  private static final AtomicLong numFetches = new AtomicLong(0);

  public static final ParquetFooterCache cache = new ParquetFooterCache();

  private Cache delegate;

  public CachingParquetFooterReader(Configuration conf, ByteReader byteReader) {
    if (CachingUtils.isUnifiedCacheOn(conf)) {
      delegate = new UnifiedCache(byteReader);
    } else {
      delegate = new LegacyCache(byteReader);
    }
  }

  /**
   * Returns the size of the entire Parquet metadata cache (i.e. the sum of memory used by all
   * cached Parquet file footers).
   */
  public static long getMetadataCacheSize() {
    // Sums both backends, because either one may hold footers depending on which cache each reader
    // was built with.
    return cache.sizeInBytes() + UnifiedCache.cache.footerUsage();
  }

  /**
   * Returns the number of footer reads performed that did not hit the cache. Used for testing.
   */
  @VisibleForTesting
  public static long getNumFootersReadFromStorage() {
    return numFetches.get();
  }

  private static Logger log = null;
  private static Logger getLog() {
    if (log == null) log =  LoggerFactory.getLogger(CachingParquetFileReader.class);
    return log;
  }

  /**
   * We need to make sure to only read from the cache when the user has access to the file. In
   * order to check for access, we will try getting the status of the given path before using any
   * cached values.
   */
  private static boolean checkPermissionBeforeCacheRead(Path path, Configuration conf) {
    return DatabricksUtils.isCredentialPassThroughEnabled()
        || CredentialPassthroughFileSystem.isInstance(path.toUri(), conf);
  }

  /** Drops the cache entries associated with a Parquet file. */
  static void invalidateCacheEntry(Path file) {
    cache.remove(file.toString());
    // Every access to modtimes, including lookups, holds this lock, since the map is in access
    // order and even a get reorders it.
    synchronized (UnifiedCache.modtimes) {
      UnifiedCache.modtimes.remove(file);
    }
  }

  public static void invalidateAllCacheEntries() {
    cache.removeAll();
    synchronized (UnifiedCache.modtimes) {
      UnifiedCache.modtimes.clear();
    }
  }

  /**
   * Reads the footer from the end of the input stream.
   *
   * @param stream The stream with the footer to read from.
   * @param status The file status of the file open for `stream`.
   * @return The entire footer section of the file, in binary form.
   * @throws IOException if reading from the stream fails.
   */
  public static byte[] readFooterBytesFromInputStream(FSDataInputStream stream, FileStatus status)
      throws IOException {
    long len = status.getLen();
    int footerLengthSize = 4; // This is an int. (i.e. 4 bytes)
    // The smallest valid file is 12 bytes: leading magic, the 4-byte footer length and trailing
    // magic.
    if (len < ParquetFileWriter.MAGIC.length + footerLengthSize + ParquetFileWriter.MAGIC.length) {
      throw new RuntimeException(
          status.getPath() + " is not a Parquet file (too small length: " + len + ")");
    }

    byte[] footerIndex = new byte[ParquetFileWriter.MAGIC.length];
    // The tail is laid out as [footer][4-byte little-endian length][magic]. For a 1000-byte file
    // this position is 992.
    long footerIndexPosition = len - ParquetFileWriter.MAGIC.length - footerLengthSize;
    stream.seek(footerIndexPosition);
    // The length is read before the magic because the stream advances; swapping these two reads
    // breaks both values.
    int footerLength = BytesUtils.readIntLittleEndian(stream);
    stream.readFully(footerIndex);

    // Both plain and encrypted-footer magic are accepted here.
    if (!(Arrays.equals(ParquetFileWriter.MAGIC, footerIndex))
        && !Arrays.equals(ParquetFileWriter.EFMAGIC, footerIndex)) {
      throw new RuntimeException(
          status.getPath()
              + " is not a Parquet file. Expected magic number at tail, but found "
              + Arrays.toString(footerIndex));
    }

    // For example, footerLength 200 at position 992 gives an offset of 792.
    long footerOffset = footerIndexPosition - footerLength;

    // The footer must start after the leading magic and before the length field, so a zero,
    // negative or oversized length is rejected.
    if (footerOffset < footerIndex.length || footerOffset >= footerIndexPosition) {
      throw new RuntimeException(
          "corrupted file: the footer index is not within the file: " + footerOffset);
    }

    stream.seek(footerOffset);
    byte[] footerBytes =
        new byte[footerLength + footerLengthSize + ParquetFileWriter.MAGIC.length];
    stream.readFully(footerBytes);
    return footerBytes;
  }

  /** Reads the footer a Parquet file, possibly from cache. */
  public Footer readFooter(
      Configuration configuration, Path file, FileStatsContainer fileStatsContainer)
      throws IOException {
    return readFooter(configuration, file, fileStatsContainer, null);
  }

  public Footer readFooter(
      Configuration configuration,
      Path file,
      FileStatsContainer toUpdate,
      FileStatus fileStatus)
      throws IOException {
    FileSystem fs = null;
    // We need to perform the access control check via getFileStatus of the file. Therefore, we are
    // disabling cache for further remote status calls on this parquet file.
    if (checkPermissionBeforeCacheRead(file, configuration)) {
      // When the check applies, this uncached status call comes before any cache read, so access
      // is refused before cached bytes are returned. The status is then reused for the storage
      // read.
      fs = CacheStalenessChecker.getFileSystemWithFileStatusCacheDisabled(file, configuration);
      fileStatus = fs.getFileStatus(file);
    }

    boolean shouldCache = CachingUtils.isParquetCachingOnForPath(file, configuration);
    if (shouldCache) {
      // verifyAccess is false because the access check above has already been done.
      Footer footer = readFooterFromCache(null, configuration, file, toUpdate, false);
      if (footer != null) {
        return footer;
      }
    }

    fs = fs == null ? file.getFileSystem(configuration) : fs;
    fileStatus = fileStatus == null ? fs.getFileStatus(file) : fileStatus;
    return readFooterFromStorage(configuration, file, fileStatus, fs, toUpdate, shouldCache);
  }

  public Footer readFooterFromCache(
      FileSystemCache fs,
      Configuration configuration,
      Path file,
      FileStatsContainer fileStatsContainer,
      boolean verifyAccess)
      throws IOException {
    // Callers may pass null, but UnifiedCache writes to the container without a null check.
    if (fileStatsContainer == null) {
      fileStatsContainer = new FileStatsContainer();
    }

    // When requested, perform the access control check via getFileStatus of the file, with the
    // file status cache disabled for this parquet file.
    if (verifyAccess && checkPermissionBeforeCacheRead(file, configuration)) {
      FileSystem uncachedFS =
          CacheStalenessChecker.getFileSystemWithFileStatusCacheDisabled(file, configuration);
      // The result is discarded; the call is made so that a denied access throws before the cache
      // is read.
      uncachedFS.getFileStatus(file);
    }

    return delegate.readFromCache(configuration, file, fileStatsContainer);
  }

  public Footer readFooterFromStorage(
      Configuration configuration,
      Path file,
      FileStatus fileStatus,
      FileSystem fs,
      FileStatsContainer fileStatsContainer,
      boolean shouldCache)
      throws IOException {
    return JavaFrameProfiler.record(
        "Parquet",
        "CachingParquetFooterReader.readFooterFromStorage",
        () -> {
          if (fileStatsContainer != null) {
            // The container takes its values from the storage status before the footer bytes are
            // read.
            fileStatsContainer.setFromFileStatus(fileStatus);
          }
          return delegate.read(configuration, file, fileStatus, fs, shouldCache);
        });
  }

  /**
   * Model to read file bytes. This is to support test cases and stress so we can get footers from
   * other means like in-memory Parquet file generation. This can also help us generate Parquet
   * file-like structures that contains exceptions and expectation failures.
   */
  public interface ByteReader {
    byte[] read(FileSystem fs, FileStatus fileStatus) throws IOException;
  }

  /**
   * readFromCache returns null on a miss or a stale entry, and callers then fall back to read.
   */
  private interface Cache {
    Footer readFromCache(Configuration configuration, Path file, FileStatsContainer fileStatsContainer) throws IOException;
    Footer read(Configuration configuration, Path file, FileStatus fileStatus, FileSystem fs, boolean shouldCache) throws IOException;
  }

  private static class LegacyCache implements Cache {
    private final ByteReader reader;

    public LegacyCache(ByteReader reader) {
      this.reader = reader;
    }

    @Override
    public Footer readFromCache(Configuration configuration, Path file, FileStatsContainer fileStatsContainer)
        throws IOException {
      String filePath = file.toString();
      ParquetFooterCache.FooterCacheEntry cacheContent = cache.get(filePath);
      if (cacheContent == null) {
        return null;
      }

      // Validate if the cached file is stale. If so, we would want to refetch the data and
      // also drop dependent caches.
      if (CachingUtils.cachedFileNeedsInvalidation(configuration, file, cacheContent.modificationTime())) {
        // The stale footer is parsed only to find its row groups, so dependent page cache entries
        // can be dropped. Null then makes the caller read from storage.
        Footer cachedFooter = new Footer(configuration, cacheContent.value());
        ParquetMetadata cachedParquetMetadata = cachedFooter.parseMetadata();
        // Use the cached file metadata for invalidating data that has been assigned to it.
        CachingPageReadStore.PageCache.InvalidationResult result =
            CachingParquetFileReader.handleStaleCache(
                file, cacheContent.modificationTime(), cachedParquetMetadata.getBlocks());
        getLog()
            .info(
                "The cached data for "
                    + filePath
                    + " is stale. Will refetch the data "
                    + "from the storage system. Invalidation result:\n - # of stale entries: "
                    + result.numStaleEntries
                    + "\n - size in bytes: "
                    + result.numInvalidatedBytes);
        return null;
      }

      if (fileStatsContainer != null) {
        fileStatsContainer.setFromCache(cacheContent.modificationTime());
      }

      return new Footer(configuration, cacheContent.value());
    }

    @Override
    public Footer read(Configuration configuration, Path file, FileStatus fileStatus,
        FileSystem fs, boolean shouldCache) throws IOException {
      // Counted on every call, whether or not the result is cached.
      numFetches.incrementAndGet();
      Footer footer = new Footer(configuration, reader.read(fs, fileStatus));
      if (shouldCache) {
        long cacheSizeLimit =
            configuration.getLongBytes(
                DatabricksSQLConf.IO_CACHE_PARQUET_MAX_METADATA_SIZE().key(),
                (Long) DatabricksSQLConf.IO_CACHE_PARQUET_MAX_METADATA_SIZE().defaultValue().get());

        // Ensure file is not encrypted before caching it.
        if (!footer.isEncrypted()) {
          // Encrypted footers are never put in this cache.
          cache.put(
              file.toString(), footer.getBytes(), cacheSizeLimit, fileStatus.getModificationTime());
        }
      }
      return footer;
    }
  }

  private static class UnifiedCache implements Cache {
    private static final DiskCache cache = DiskCache.global();
    /**
     * The third argument makes iteration follow access order, so the eldest entry is the least
     * recently used. removeEldestEntry runs inside put, which already holds the reentrant lock.
     */
    private static final LinkedHashMap<Path, Long> modtimes = new LinkedHashMap<Path, Long>(1024, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry eldest) {
        // The cache budget controls footers being evicted from the cache, but the remembered
        // modification times would otherwise grow indefinitely. Evict the least recently used
        // entries once the map holds more than twice the number of footers in the cache, and
        // never keep more than 500,000 entries.
        synchronized(modtimes) {
          // For example, 1000 cached footers allow 2000 remembered times, and the limit never
          // exceeds 500,000.
          return modtimes.size() > Math.min(2 * (long)cache.footerEntries(), 500000);
        }
      }
    };

    private final ByteReader reader;

    public UnifiedCache(ByteReader reader) {
      this.reader = reader;
    }

    public Footer readFromCache(Configuration configuration, Path file, FileStatsContainer fileStatsContainer) throws IOException {
      Long fileModificationTime;
      synchronized(modtimes) {
        // The lookup also marks the entry as most recently used.
        fileModificationTime = modtimes.getOrDefault(file, null);
        if (fileModificationTime == null) {
          return null;
        }

        if (CachingUtils.cachedFileNeedsInvalidation(configuration, file, fileModificationTime)) {
          // Dropping the stale time makes later reads miss at once, and the next storage read
          // records the new time.
          modtimes.remove(file);
          return null;
        }
      }

      // The pin uses the remembered modification time, so a file with a new time does not match
      // this entry.
      DiskCache.Handle handle = cache.pinMetadata(file.toString(), fileModificationTime);
      byte[] result = null;
      try {
        ByteBuffer buf = cache.get(handle, new DiskCache.GetOptions());
        if (buf != null) {
          // Bytes are copied out while the handle is pinned, and the buffer is not used after
          // unpin.
          result = new byte[buf.remaining()];
          buf.get(result);
        }
      } finally {
        cache.unpin(handle);
      }
      if (result == null) {
        return null;
      }

      // The container is non-null here because readFooterFromCache replaces null.
      fileStatsContainer.setFromCache(fileModificationTime);
      return new Footer(configuration, result);
    }

    public Footer read(Configuration configuration, Path file, FileStatus fileStatus, FileSystem fs, boolean shouldCache) throws IOException {
      if (!shouldCache) {
        // Without caching, every call reads storage and no modification time is recorded.
        numFetches.incrementAndGet();
        byte[] result = reader.read(fs, fileStatus);
        if (result == null) return null;
        return new Footer(configuration, result);
      }

      long fileModificationTime = fileStatus.getModificationTime();
      DiskCache.Handle handle = cache.pinMetadata(file.toString(), fileModificationTime);
      byte[] result;
      try {
        DiskCache.GetOptions options = new DiskCache.GetOptions();
        options.fetch_$eq(sink -> {
          // The counter increases only when the cache runs this fetch callback, so cache hits are
          // not counted.
          numFetches.incrementAndGet();
          sink.append(reader.read(fs, fileStatus));
        });
        ByteBuffer buf = cache.get(handle, options);
        result = new byte[buf.remaining()];
        buf.get(result);
      } finally {
        cache.unpin(handle);
      }

      synchronized(modtimes) {
        // The time is recorded only after a get that did not throw, so readFromCache can later
        // find the entry under the same time.
        modtimes.put(file, fileModificationTime);
      }

      if (result == null) {
        return null;
      }
      return new Footer(configuration, result);
    }
  }
}
