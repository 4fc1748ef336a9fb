package com.nortevik.sql.io.parquet;

import com.nortevik.sql.DatabricksStaticSQLConf;
import com.nortevik.sql.execution.FileScanMetrics;
import com.nortevik.sql.io.caching.CacheDiskManager;
import com.nortevik.sql.io.caching.CachingUtils;
import com.nortevik.sql.io.caching.DiskCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.parquet.bytes.BytesInput;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.column.page.DataPage;
import org.apache.parquet.column.page.DataPageV1;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageEdge;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.compression.CompressionCodecFactory;
import org.apache.parquet.format.CompressionCodec;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkEnv;
import org.apache.spark.util.ShutdownHookManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CachingPageReadStore class is an implementation of the PageReadStore
 * interface which lazily populates a local disk cache with the columns it
 * reads if they aren't available in the cache yet. In order to keep the
 * management of the files and state for the cache simple, each cached column
 * chunk is stored in its own file.
 *
 * There is a singleton PageCache which manages the disk usage and the
 * CacheEntry objects, written through CacheEntryWriters and read back through
 * CacheEntryReaders. Entries that are not referenced anymore are evicted in
 * LRU order when space is needed for new entries.
 *
 * Writes are handed off to a pool of background WriteWorker threads, each
 * with a bounded request queue, so that the reader doesn't perform the file
 * writes itself.
 */
public class CachingPageReadStore implements PageReadStore {

  /**
   * Overrides for minCompressionRatio. With 0, any chunk with a positive ratio is stored
   * compressed; with Integer.MAX_VALUE, any ratio up to that value is stored uncompressed. A ratio
   * of 4.0 is compressed with 0 and uncompressed with MAX_VALUE.
   */
  public static final double AUTO_COMPRESSION_OVERRIDE_TO_COMPRESSED = 0d;
  public static final double AUTO_COMPRESSION_OVERRIDE_TO_UNCOMPRESSED = Integer.MAX_VALUE;

  /**
   * true selects compressed storage, false uncompressed. A null argument throws
   * NullPointerException on unboxing.
   */
  public static double getAutoCompressionRatioOverrideValue(final Boolean overrideOracleGuidanceOfCachingEncoding) {
    return overrideOracleGuidanceOfCachingEncoding ?
      CachingPageReadStore.AUTO_COMPRESSION_OVERRIDE_TO_COMPRESSED :
      CachingPageReadStore.AUTO_COMPRESSION_OVERRIDE_TO_UNCOMPRESSED;
  }

  private static ParquetMetadataConverter converter = new ParquetMetadataConverter();

  /**
   * Creating the singleton reads SparkEnv's conf, so this class must first be loaded after
   * SparkEnv is set up.
   */
  public static PageCache cache = new PageCache();
  private static Logger log = null;
  /**
   * Messages are logged under the PageCache class name.
   */
  protected static Logger getLog() {
      if (log == null) {
        // Lazy initialization of the Logger.
        log = LoggerFactory.getLogger(PageCache.class);
      }
      return log;
  }

  private PageReadStore parent;
  private Map<ColumnPath, CacheColumn> cacheColumns;
  private long rowCount;
  private long rowIndexOffset;
  private CompressionCodecFactory codecFactory = null;

  private static boolean writersStarted = false;
  private static int numWriters;
  private static WriteWorker[] writeWorkers = null;
  /**
   * Workers start once per JVM and their number never changes, which the modulo in sendRequest
   * relies on. The threads are daemons and loop forever, so they don't hold up JVM exit.
   */
  public static synchronized void startWriters() {
    if (writersStarted)
      return; // Already started, nothing to do.
    writersStarted = true;
    numWriters = (int)SparkEnv.get().conf().get(DatabricksStaticSQLConf.PARQUET_CACHE_NUM_WRITERS());
    if (numWriters <= 0) {
      // Do not allow numWriters to be 0 or negative.
      getLog().warn(DatabricksStaticSQLConf.PARQUET_CACHE_NUM_WRITERS().key() + " was set to an invalid value. Falling back to 1.");
      numWriters = 1;
    }

    getLog().debug("CachingPageReadStore: starting "+numWriters+" write workers.");
    writeWorkers = new WriteWorker[numWriters];
    for (int i = 0; i < numWriters; ++i) {
      writeWorkers[i] = new WriteWorker(i);
      Thread t = new Thread(writeWorkers[i], "Spark Cache Writer nr "+ i);
      t.setDaemon(true);
      t.start();
    }
  }

  private enum WriteRequestType {
    WRITE_REQUEST_OPEN_FILE,
    WRITE_REQUEST_DICTIONARY_PAGE,
    WRITE_REQUEST_PAGE,
    WRITE_REQUEST_CLOSE
  }

  /**
   * One unit of work for a WriteWorker. Constructing it takes a reference on the entry, so an
   * entry with queued requests has a nonzero refCount and is neither evicted nor deleted. The
   * worker drops that reference after handling the request.
   */
  static class WriteRequest {
    public final WriteRequestType type;

    // For OPEN_FILE, CLOSE requests, pageData isn't defined.
    // Otherwise, the page data is stored in pageData and the uncompressed size
    // in decompressedSize.
    public final byte[] pageData;
    public final int decompressedSize;

    // Only used in the case of data and dictionary pages.
    public final int encodingValue;
    public final int dictSizeOrValueCount;

    public CacheEntryWriter cacheEntryWriter;
    public WriteRequest(WriteRequestType _type,
                        CacheEntryWriter _cacheEntryWriter,
                        int _decompressedSize,
                        byte[] _pageData,
                        int _dictSizeOrValueCount,
                        int _encodingValue) {
      // Add a reference to the cache entry while waiting on the queue for a
      // worker to pick up the request.
      cache.dupEntry(_cacheEntryWriter.entry);

      type = _type;
      decompressedSize = _decompressedSize;
      pageData = _pageData;
      cacheEntryWriter = _cacheEntryWriter;
      encodingValue = _encodingValue;
      dictSizeOrValueCount = _dictSizeOrValueCount;
    }

    @Override
    public String toString() {
      return "WriteRequest type = " + type;
    }
  };

  static class WriteWorker implements Runnable {
    private int id;
    /**
     * put blocks the reading thread once 16 requests are waiting, which bounds the page data
     * queued per worker.
     */
    private final static int WRITE_QUEUE_LEN = 16;
    private LinkedBlockingQueue<WriteRequest> writeQueue;

    WriteWorker(int _id) {
      writeQueue = null;
      id = _id;
      writeQueue = new LinkedBlockingQueue<>(WRITE_QUEUE_LEN);
    }

    /**
     * Runs only on the worker that owns this entry, so the writer's stream is opened, written and
     * closed by one thread. Page requests after a failure are dropped, but CLOSE is still handled
     * so the stream gets closed.
     */
    private void handleRequest(WriteRequest request) throws IOException {
      CacheEntry cacheEntry = request.cacheEntryWriter.entry;
      switch (request.type) {
        case WRITE_REQUEST_OPEN_FILE: {
          if (cacheEntry.error == true)
            return;
          File entryLocation = cache.getEntryLocation(cacheEntry);
          request.cacheEntryWriter.DataOutputStream = new DataOutputStream(new FileOutputStream(entryLocation));
          break;
        }
        case WRITE_REQUEST_DICTIONARY_PAGE: {
          if (cacheEntry.error == true)
            return;
          DataOutputStream output = request.cacheEntryWriter.DataOutputStream;
          // The presence byte is written even when the column has no dictionary, because
          // CacheEntryReader.getDictionaryPage always reads this byte first. This record must
          // therefore come before every data page in the file.
          if (request.pageData == null) {
            output.writeByte(0);
          } else {
            output.writeByte(1);
            output.writeInt(request.dictSizeOrValueCount);
            output.writeInt(request.encodingValue);
            output.writeInt(request.decompressedSize);
            output.writeInt(request.pageData.length);
            output.write(request.pageData);
          }
          break;
        }
        case WRITE_REQUEST_PAGE: {
          if (cacheEntry.error == true)
            return;
          DataOutputStream output = request.cacheEntryWriter.DataOutputStream;
          // Data page record: value count, encoding id, decompressed size, stored length, then the
          // stored bytes. Unlike the dictionary record, it has no presence byte.
          output.writeInt(request.dictSizeOrValueCount); // valueCount for this page.
          output.writeInt(request.encodingValue);
          output.writeInt(request.decompressedSize);
          output.writeInt(request.pageData.length);
          output.write(request.pageData);
          break;
        }
        // The stream is null when OPEN_FILE was skipped or failed. The entry then never becomes
        // ready and is removed once its last reference is dropped.
        case WRITE_REQUEST_CLOSE: {
          // Close the writer.
          if (request.cacheEntryWriter.DataOutputStream != null) {
            DataOutputStream output = request.cacheEntryWriter.DataOutputStream;
            output.close();
            // ready is set before the worker's finally block drops its reference, so the last
            // release sees a usable entry and keeps it instead of deleting it.
            if (cacheEntry.error != true)
              cacheEntry.ready = true;
          }
          break;
        }
      }
    }

    public void run() {
      while (true) {
        try {
          // Wait for a request to come in.
          WriteRequest request = writeQueue.take();
          CacheEntry cacheEntry = request.cacheEntryWriter.entry;

          try {
            handleRequest(request);
          } catch (IOException ioe) {
            // Mark the entry as having an error.
            cacheEntry.error = true;
            String errMsg = "WriteWorker(" + id + "/" + numWriters + "): error writing cache data. " + cacheEntry + " " + request;
            if (ShutdownHookManager.inShutdown()) {
                getLog().debug("[in shutdown] " + errMsg, ioe);
            } else {
                getLog().error(errMsg, ioe);
            }
          } finally {
            // Release the reference taken while waiting on the queue.
            cache.releaseEntry(cacheEntry);
          }
        } catch (InterruptedException ie) {
          // Something has gone horribly wrong.. abort now by re-throwing the error.
          throw new RuntimeException(ie);
        }
      }
    }
  }

  /**
   * The PageCache class contains a map of different CacheEntries keyed off the
   * path for the data chunk stored in the cache entry. There is a total size
   * of resources being used and when a new cache entry is requested, if the
   * resources aren't available, it will try and evict items in a LRU fashion
   * to free up physical storage capacity.
   */
  public static class PageCache {
      // Map of cache entries, sorted from oldest to newest.
      private Map<List<String>, CacheEntry> entries;
      /**
       * Sum of size over all entries in the map, including those still being written. It is
       * reserved when an entry is created and subtracted by deleteFile. The unified DiskCache is
       * not counted here.
       */
      private long totalSize;
      /**
       * Limits totalSize only; a new entry larger than this can never be created.
       */
      private long maxDiskUsage;
      private long nextId;
      public final CacheDiskManager diskMgr;

      private PageCache() {
          // Insertion order serves as LRU order: getOrCreateEntry re-inserts an entry on each use,
          // so iteration starts at the least recently used one.
          entries = new LinkedHashMap<List<String>, CacheEntry>();
          totalSize = 0;
          nextId = 0;
          SparkConf sparkConf = SparkEnv.get().conf();
          maxDiskUsage =
              (long) sparkConf.get(DatabricksStaticSQLConf.PARQUET_CACHE_MAX_DISK_USAGE());
          String diskUsage = "CachingPageReadStore: creating page cache, maxDiskUsage =" +
              String.valueOf(maxDiskUsage);

          getLog().debug(diskUsage);

          File[] cacheDirs = CachingUtils.createLocalSubdirs(CachingUtils.DATA_CACHE_PREFIX());
          int numSubdirLevels =
            (int)sparkConf.get(DatabricksStaticSQLConf.IO_CACHE_NUM_SUBDIR_LEVELS());
          diskMgr = new CacheDiskManager(cacheDirs, numSubdirLevels);
      }

      // Returns a File object corresponding to the on-disk location of the given
      // cache entry.
      public File getEntryLocation(CacheEntry entry) {
        return diskMgr.getFile(entry.id);
      }

      public void setMaxDiskUsage(long maxDiskUsage) {
          this.maxDiskUsage = maxDiskUsage;
          DiskCache.global().setMaxUsage(maxDiskUsage);
      }

      public boolean evictAll() {
        // Needing maxDiskUsage bytes means totalSize must drop to 0, so every unreferenced entry
        // is evicted. The result is true only if no referenced entry with nonzero size remains.
        return evictEntries(maxDiskUsage);
      }

      // Note: The method assumes a lock is held on PageCache when called.
      private synchronized boolean evictEntries(long totalSizeNeeded) {
          // Evicts unreferenced entries, oldest first, until totalSize + totalSizeNeeded <=
          // maxDiskUsage. With a limit of 100, totalSize 90 and 30 needed, at least 20 bytes must
          // be freed. Returns false if the referenced entries left over still use too much;
          // entries evicted up to that point stay evicted.
          Iterator<Map.Entry<List<String>, CacheEntry>> iter = entries.entrySet().iterator();
          while (totalSize + totalSizeNeeded > maxDiskUsage) {

              if (iter.hasNext() == false) {
                  // Nothing left to release...
                  return false;
              }

              Map.Entry<List<String>, CacheEntry> next = iter.next();
              CacheEntry entry = next.getValue();

              // Referenced entries, including ones still being written, are skipped and keep their
              // LRU position. An unusable entry without references has already been removed by
              // cleanupEntry, which is why the assert expects a ready, error-free entry.
              if (entry.refCount == 0) {
                  // Sanity to ensure that the entry is good.
                  assert(entry.ready == true && entry.error == false);

                  // The entry leaves the accounting and the map even if the file deletion below
                  // fails.
                  totalSize -= entry.size;
                  assert(totalSize >= 0);

                  File entryLocation = getEntryLocation(entry);
                  if (entryLocation.delete() == false) {
                      // Something bad with the file system, no idea what is going on.
                      String errMsg = "Unable to delete cache content while evicting ";
                      getLog().error(errMsg + entry);
                  }

                  // Remove the entry from the iterator when we removed the actual file.
                  iter.remove();
              }
          }
          return true;
      }

      public class InvalidationResult {
        public long numStaleEntries;
        public long numInvalidatedBytes;
        InvalidationResult(long _numStaleEntries, long _numInvalidatedBytes){
          numStaleEntries = _numStaleEntries;
          numInvalidatedBytes = _numInvalidatedBytes;
        }
      }
      /**
       * Marks each listed entry stale, which makes it unusable. An unreferenced entry is deleted
       * now and a referenced one on its last releaseEntry; the counts include both kinds, and
       * paths not in the map are ignored. The constructor is private and only the static field
       * creates a PageCache, so cache.entries is this map.
       */
      synchronized InvalidationResult invalidateEntries(List<List<String>> paths) {
        long numStaleEntries = 0;
        long numInvalidatedBytes = 0;
        for (List<String> entryToRemove : paths) {
          CacheEntry entry = cache.entries.get(entryToRemove);
          if (entry != null) {
            ++numStaleEntries;
            numInvalidatedBytes += entry.size;
            entry.stale = true;
            cleanupEntry(entry);
          }
        }
        return new InvalidationResult(numStaleEntries, numInvalidatedBytes);
      }

      /**
       * Returns null for a missing key, and for an entry that isn't usable because it is still
       * being written, has failed or is stale. It never creates an entry. A non-null result
       * carries a reference the caller must release.
       */
      public synchronized CacheEntry getEntryIfExists(
          List<String> entryKey,
          ColumnChunkMetaData column,
          double minCompressionRatio) {
        if (entries.containsKey(entryKey)) {
          return getOrCreateEntry(entryKey, column, minCompressionRatio);
        } else {
          return null;
        }
      }

      /**
       * Same as the overload above, with sizes and codec passed directly; they don't change an
       * existing entry.
       */
      public synchronized CacheEntry getEntryIfExists(
          List<String> entryKey,
          long compressedSize,
          long uncompressedSize,
          CompressionCodec compressionCodec,
          double minCompressionRatio) {
        CacheEntry entry = entries.get(entryKey);
        if (entry != null) {
          return getOrCreateEntry(entryKey, compressedSize, uncompressedSize, compressionCodec, minCompressionRatio);
        } else {
          return null;
        }
      }

      /**
       * Referenced entries stay in the map marked stale and are deleted by cleanupEntry when their
       * last reference is released.
       */
      public synchronized InvalidationResult invalidateAllEntries() {
        long numStaleEntries = 0;
        long numInvalidatedBytes = 0;
        Iterator<Map.Entry<List<String>, CacheEntry>> iter = entries.entrySet().iterator();
        while (iter.hasNext()) {
          CacheEntry entry = iter.next().getValue();
          ++numStaleEntries;
          numInvalidatedBytes += entry.size;
          entry.stale = true;

          // Only delete file if no thread is currently accessing it.
          if (entry.refCount == 0) {
            deleteFile(entry);
            iter.remove();
          }
        }
        return new InvalidationResult(numStaleEntries, numInvalidatedBytes);
      }

      public synchronized CacheEntry getOrCreateEntry(
          List<String> path,
          ColumnChunkMetaData column,
          double minCompressionRatio) {
        long sizeInCache = column.getTotalSize();
        long uncompressedSize = column.getTotalUncompressedSize();
        CompressionCodec compressionCodec = column.getCodec().getParquetCompressionCodec();
        return getOrCreateEntry(
            path, sizeInCache, uncompressedSize, compressionCodec, minCompressionRatio);
      }

      public synchronized CacheEntry getOrCreateEntry(
          List<String> path,
          long sizeInCache,
          long uncompressedSize,
          CompressionCodec compressionCodec,
          double minCompressionRatio) {

          // Compute the compression ratio to determine whether or not we should store
          // the data in the cache in a compressed format.
          double compressionRatio = 0.0;
          if (sizeInCache > 0)
            compressionRatio = (double)uncompressedSize/(double)sizeInCache;
          // Compressed storage is kept only if uncompressed/compressed exceeds
          // minCompressionRatio. With 1000 bytes stored and 3000 uncompressed the ratio is 3.0: a
          // minimum of 2.0 keeps 1000 compressed bytes, while 4.0 stores 3000 bytes with codec
          // UNCOMPRESSED. A chunk of size 0 has ratio 0 and is stored uncompressed unless the
          // minimum is negative.
          if (compressionRatio > minCompressionRatio) {
            // Store the data compressed.
          } else {
            // Store the data uncompressed.
            sizeInCache = uncompressedSize;
            compressionCodec = CompressionCodec.UNCOMPRESSED;
          }

          // For an existing entry the size and codec computed above are ignored; the entry keeps
          // those chosen when it was created.
          CacheEntry entry =  entries.get(path);
          // An entry that exists but isn't ready yet is unusable. So while one reader writes a
          // column chunk, other callers get null rather than a second writer for the same file.
          if (entry == null) {
              // Creation reserves the full size before any page is written. If eviction can't free
              // enough, null makes the caller read without caching.
              if (!evictEntries(sizeInCache)) {
                  return null;
              }
              // Create and insert the new entry if enough space has been freed.
              entry = new CacheEntry(path, sizeInCache, nextId++, compressionCodec);

              // Update the total sizes to ensure they are in spec.
              totalSize += sizeInCache;
              assert(totalSize <= maxDiskUsage);

              // Update the entries to contain this new entry.
              entries.put(entry.path, entry);
          } else {
              // The entry has errored or otherwise isn't usable.
              if (entry.isUsable() == false)
                return null;

              assert(path.equals(entry.path));

              // The read entry is considered the youngest and needs to be
              // placed at the end of the LRU.
              entries.remove(entry.path);
              entries.put(entry.path, entry);
          }

          // Add a reference for the caller, so that the entry isn't evicted
          // while it is in use. It is dropped again through releaseEntry.
          dupEntry(entry);

          return entry;
      }
      public synchronized boolean entryExists(List<String> path) {
        return entries.get(path) != null;
      }

      public synchronized void dupEntry(CacheEntry entry) {
        // Makes sure that the refCount doesn't wrap around.
        entry.refCount += 1;
        assert(entry.refCount > 0);
      }

      /**
       * Returns true if dropping this reference removed the entry, which happens only for the last
       * reference of an unusable entry.
       */
      public synchronized boolean releaseEntry(CacheEntry entry) {
        entry.refCount -= 1;
        assert(entry.refCount >= 0);
        return cleanupEntry(entry);
      }

      // Returns true if the entry was removed from the cache, false otherwise.
      private boolean cleanupEntry(CacheEntry entry) {
        // Removal needs both no references and an unusable entry: errored, stale, or never marked
        // ready. Only called from synchronized methods, so the PageCache lock is held.
        if (entry.refCount == 0 && !entry.isUsable()) {
          deleteFile(entry);
          assert(totalSize >= 0);
          // Remove the given entry from the map after the file has been deleted.
          entries.remove(entry.path);
          return true;
        }
        return false;
      }

      private void deleteFile(CacheEntry entry) {
        File file = getEntryLocation(entry);
        if (file.delete() == false) {
          // Something bad with the file system, no idea what is going on.
          if (file.exists()) {
            String errorMsg = "Unable to delete cache content on release: ";
            getLog().error(errorMsg + entry);
          } else {
            // Nothing bad, the file is already gone.
            String traceMsg = "Unable to delete cache content on release - file does not exist: ";
            getLog().trace(traceMsg + entry);
          }
        }
        // The size is subtracted even when deletion fails or the file is already gone. Callers
        // remove the entry from the map, so this happens once per entry.
        totalSize -= entry.size;
      }

      public long getDiskUsage() {
        // Covers both caches, while maxDiskUsage here limits only totalSize.
        return DiskCache.global().columnChunkUsage() + totalSize;
      }

      /**
       * Looks only at this cache's entries, not at the unified DiskCache.
       */
      public synchronized boolean allCacheEntriesEvictableAndNotStale() {
        for (CacheEntry entry : entries.values())
          if (entry.refCount != 0 || !entry.ready || entry.stale)
            return false;
        return true;
      }

      public synchronized long size() {
        return entries.size() + DiskCache.global().columnChunkEntries();
      }

      public synchronized void cleanupAllEntries() {
          // Files are deleted regardless of references. Each entry's size is subtracted once,
          // which brings totalSize back to 0.
          for (CacheEntry entry : entries.values()) {
              deleteFile(entry);
          }
          entries.clear();
          assert(totalSize == 0);

          // Retry draining the disk cache until it succeeds.
          DiskCache cache = DiskCache.global();
          // Blocks until the unified DiskCache is drained, with a 2 second deadline per attempt
          // and no overall limit.
          while (!cache.drain(Instant.now().plusSeconds(2))) {
              CachingPageReadStore.getLog().warn(
                  "unable to drain diskcache in 2 secs {}/{} bytes/entries left, retrying...",
                  cache.columnChunkUsage(),
                  cache.columnChunkEntries());
          }
      }
  }

  /**
   * State of one cached column chunk. ready is set by the write worker on CLOSE. error can be set
   * by the reading thread, a worker or a reader of the file, and stale by invalidation.
   * getOrCreateEntry hands out an existing entry only if it is ready, error-free and not stale.
   */
  public static class CacheEntry {
      public List<String> path;
      /**
       * Sum of the value counts of data pages sent so far. CacheEntryReader stops once its running
       * count equals it.
       */
      public long totalCount;
      public boolean ready;
      public boolean error;
      // Needs to be updated under a global lock to ensure the building of
      // the data is consistent.
      private int refCount;
      /**
       * Bytes reserved in totalSize: the compressed chunk size for a compressed entry, otherwise
       * the uncompressed size. The file is larger by the per-page headers.
       */
      public long size;
      /**
       * Unique per PageCache, taken from nextId. It selects both the file and the write worker.
       */
      public long id;
      public boolean stale;
      public CompressionCodec compressionCodec;

      public CacheEntry(List<String> path, long size, long id,
              CompressionCodec compressionCodec) {
          this.path = path;
          this.totalCount = 0;
          this.size = size;
          this.ready = false;
          this.id = id;
          this.compressionCodec = compressionCodec;
          this.stale = false;
      }

      public boolean isUsable() {
        return ready && !error && !stale;
      }

      public boolean isCompressed() {
        return (compressionCodec != CompressionCodec.UNCOMPRESSED);
      }

      @Override
      public String toString() {
          return "Entry metadata: "+
                  "id = " + id +
                  ", path = " + path +
                  ", " + "ready = " + ready +
                  ", " + "error = " + error +
                  ", " + "stale = " + stale +
                  ", " + "size = " + size +
                  ", " + "refCount = " + refCount +
                  ", " + "file_path = " + cache.getEntryLocation(this) +
                  ", " + "compressionCodec = " + compressionCodec;
      }
  }

  // CacheEntryWriter is mostly just a wrapper class around a CacheEntry
  // and marshals requests to the parallel writeWorkers threads.
  public static class CacheEntryWriter {
    /**
     * Created once per column chunk being cached. The constructor already enqueues OPEN_FILE, and
     * finish must be called for the entry to become ready.
     */
    protected CacheEntry entry;
    /**
     * Opened, written and closed only by the worker thread handling this entry's requests.
     */
    public DataOutputStream DataOutputStream;

    public CacheEntryWriter(CacheEntry _entry) {
        entry = _entry;
        DataOutputStream = null;
        sendRequest(WriteRequestType.WRITE_REQUEST_OPEN_FILE);
    }

    protected void sendRequest(WriteRequestType type,
                               int decompressedSize,
                               byte[] pageData,
                               int dictSizeOrValueCount,
                               int encodingValue) {
      assert(type == WriteRequestType.WRITE_REQUEST_OPEN_FILE ||
             type == WriteRequestType.WRITE_REQUEST_CLOSE ||
             type == WriteRequestType.WRITE_REQUEST_DICTIONARY_PAGE ||
             pageData != null);

      // Check for error condition here and skip the request.
      if (entry.error == true && type != WriteRequestType.WRITE_REQUEST_CLOSE)
        return;

      // If put is interrupted, the entry is marked failed. Later page requests are dropped, but
      // CLOSE still goes through, so an opened stream is closed.
      WriteRequest request = null;
      try {
        request = new WriteRequest(type, this, decompressedSize, pageData, dictSizeOrValueCount, encodingValue);

        // All writes for this entry should be performed to the same thread -
        // so the same write request queue is used.
        int writeQueueIdx = (Long.valueOf(entry.id).hashCode()) % numWriters;
        writeWorkers[writeQueueIdx].writeQueue.put(request);
      } catch (InterruptedException ie) {
        // Something has been interrupted. Mark this request as failed
        // but don't throw the error and let the parquet reader to finish.
        // Future accesses to the same cache entry will automatically
        // fail with the error set to true.
        entry.error = true;
        getLog().error("CacheEntryWriter: error writing data page (interrupted). " + entry, ie);
        if (type == WriteRequestType.WRITE_REQUEST_CLOSE) {
          // The worker must still receive CLOSE so that the stream gets closed.
          putUninterruptibly(request);
        } else {
          // The request never reached a worker, so drop the reference it took.
          cache.releaseEntry(entry);
        }
      }
    }

    private void putUninterruptibly(WriteRequest request) {
      int writeQueueIdx = (Long.valueOf(entry.id).hashCode()) % numWriters;
      while (true) {
        try {
          writeWorkers[writeQueueIdx].writeQueue.put(request);
          return;
        } catch (InterruptedException ie) {
          // Keep waiting; the worker drains the queue.
        }
      }
    }

    protected void sendRequest(WriteRequestType type) {
      assert(type == WriteRequestType.WRITE_REQUEST_OPEN_FILE ||
             type == WriteRequestType.WRITE_REQUEST_CLOSE);
      sendRequest(type, 0, null, 0, 0);
    }

    public void sendDataPageRequest(
        int decompressedSize, byte[] pageData, int valueCount, int encodingValue) {
      assert(pageData != null);
      // Counted before sending, even if the request is then dropped. A failed entry is never read,
      // so the count only matters for entries that become ready.
      entry.totalCount += valueCount;
      sendRequest(WriteRequestType.WRITE_REQUEST_PAGE, decompressedSize, pageData,
        valueCount, encodingValue);
    }

    public void sendDictionaryPageRequest(
        int decompressedSize, byte[] pageData, int dictionarySize,
        int encodingValue) {
      sendRequest(WriteRequestType.WRITE_REQUEST_DICTIONARY_PAGE, decompressedSize,
        pageData, dictionarySize, encodingValue);
    }

    public DataPage addPage(DataPage page) {
      try {
        // The cast throws ClassCastException for other page types, before anything is sent or
        // counted.
        byte[] uncompressedBytes = ((DataPageV1)page).getBytes().toByteArray();
        Encoding valueEncoding = ((DataPageV1)page).getValueEncoding();
        byte[] pageBytes = uncompressedBytes;
        if (this.entry.isCompressed()) {
          // Get the raw compressed data.
          pageBytes = PageEdge.getCompressedBytes(page).toByteArray();
        }
        // The recorded decompressed size is always the length of getBytes, while the stored bytes
        // are the compressed ones for a compressed entry. The page handed back uses null
        // statistics and RLE level encodings, as CacheEntryReader.getPage rebuilds it, so a column
        // reads the same on a miss and on a hit.
        sendDataPageRequest(
            uncompressedBytes.length,
            pageBytes,
            page.getValueCount(),
            converter.getEncoding(valueEncoding).getValue());
        // Create a new page replacing the raw bytes from the original page
        // with the ones extracted from the stream.
        return new DataPageV1(BytesInput.from(uncompressedBytes),
                page.getValueCount(),
                uncompressedBytes.length,
                null,
                Encoding.RLE,
                Encoding.RLE,
                valueEncoding);
      } catch (java.io.IOException ioe) {
        entry.error = true;  // mark the entry as an error.
        getLog().error("CacheEntryWriter: error converting data page "+entry, ioe);
        throw new RuntimeException(ioe);
      } catch (java.lang.ClassCastException cce) {
        // Class cast exceptions are thrown if the page is _not_ a
        // DataPageV1. Such pages aren't supported by the cache, so the
        // entry is marked as failed.
        entry.error = true;  // mark the entry as an error.
        // Later pages of this chunk also come back unchanged, and apart from CLOSE nothing more is
        // written for the entry.
        getLog().warn("CacheEntryWriter: only DataPageV1 is supported in the Parquet cache. ");
        return page;  // Just return the original data page unmodified.
      }
    }

    public DictionaryPage addDictionaryPage(DictionaryPage page) {
      if (page == null) {
        // A record is sent even for a missing dictionary, so the file always starts with the
        // presence byte. readDictionaryPage has to be called before the first readPage for the
        // file to match what CacheEntryReader expects.
        sendDictionaryPageRequest(0, null, 0, 0);
        return null;
      }

      try {
        byte[] uncompressedBytes = page.getBytes().toByteArray();
        byte[] pageBytes = uncompressedBytes;
        if (this.entry.isCompressed()) {
          // Get the raw compressed data.
          pageBytes = PageEdge.getCompressedBytes(page).toByteArray();
        }

        // Get the encoding.
        Encoding encoding = page.getEncoding();
        sendDictionaryPageRequest(uncompressedBytes.length,
                pageBytes,
                page.getDictionarySize(),
                converter.getEncoding(encoding).getValue());
        return new DictionaryPage(BytesInput.from(uncompressedBytes),
                page.getDictionarySize(), page.getEncoding());
      } catch (java.io.IOException ioe) {
        entry.error = true;  // mark the entry as an error.
        getLog().error("CacheEntryWriter: error converting dictionary page "+entry, ioe);
        throw new RuntimeException(ioe);
      }
    }
    /**
     * CLOSE is what lets the worker mark the entry ready. Without it the entry is deleted when its
     * last reference is dropped.
     */
    public void finish() {
      sendRequest(WriteRequestType.WRITE_REQUEST_CLOSE);
    }
  }

  static class CacheEntryReader  {
    private CacheEntry entry;
    DataInputStream stream;
    private long totalRead;
    CompressionCodecFactory.BytesInputDecompressor decompressor;

    /**
     * The decompressor matches the codec the entry was stored with and is not used for
     * UNCOMPRESSED entries. A failed open marks the entry failed, so it is deleted on its last
     * release.
     */
    public CacheEntryReader(CacheEntry _entry, CompressionCodecFactory codecFactory) {
      entry = _entry;
      decompressor = codecFactory.getDecompressor(CompressionCodecName.fromParquet(entry.compressionCodec));
      try {
        stream = new DataInputStream(new FileInputStream(cache.getEntryLocation(entry)));
      } catch (IOException ioe) {
        entry.error = true;
        getLog().error("CacheEntryReader: error opening file "+entry, ioe);
        throw new RuntimeException(ioe);
      }
    }

    // Reads the bytes of the next page from the stream. If the entry is
    // stored compressed, compressedPageSize bytes are read and decompressed
    // to decompressedPageSize bytes; otherwise decompressedPageSize bytes are
    // read as they are.
    private BytesInput getBytesInputForPage(int decompressedPageSize, int compressedPageSize)
        throws java.io.IOException {
      byte[] data = null;
      BytesInput result = null;

      // The stored length is the compressed length here. For an uncompressed entry it equals
      // decompressedPageSize, so that branch needs only one size.
      if (this.entry.isCompressed()) {
        // Grab the raw compressed page data.
        BytesInput compressedBytes =
            BytesInput.from(this.stream, compressedPageSize);

        // Decompress the data.
        result = decompressor.decompress(compressedBytes, decompressedPageSize);
      } else {
        // Read the uncompressed page data.
        data = new byte[decompressedPageSize];
        stream.readFully(data);
        result = BytesInput.from(data);
      }
      return result;
    }

    // Returns the next data page stored in the cache, or null if there is
    // none left.
    public DataPage getPage() {
      // entry is null after the last page or after a read failure, which ends the page sequence.
      if (entry == null || entry.error)
        return null;
      try {
        int pageValueCount = stream.readInt();
        totalRead += pageValueCount;
        Encoding valueEncoding = converter.getEncoding(
                org.apache.parquet.format.Encoding.findByValue(stream.readInt()));
        int decompressedSize = stream.readInt();
        BytesInput result = getBytesInputForPage(decompressedSize, stream.readInt());
        // If at the end of the file, let's clean this up...
        if (totalRead == entry.totalCount) {
          // The end is found by value count, not end of file. Pages of 100, 100 and 50 values with
          // totalCount 250 close the stream after the third page, and later calls return null.
          stream.close();
          entry = null;
        }
        return new DataPageV1(result, pageValueCount, decompressedSize,
                null, Encoding.RLE, Encoding.RLE, valueEncoding);
      } catch (java.io.IOException ioe) {
        getLog().error("CacheEntryReader: error while reading cache entry file " + entry, ioe);
        try {
          stream.close();
        } catch (java.io.IOException closeError) {
          ioe.addSuppressed(closeError);
        }
        if (entry != null) {
          entry.error = true; // Mark this entry as having encountered an error.
          entry = null;
        }
        throw new RuntimeException(ioe);
      }
    }

    public long getTotalCount() {
      return entry.totalCount;
    }

    // Returns the dictionary page stored in the cache, or null if the
    // column has none.
    public DictionaryPage getDictionaryPage() {
      if (entry == null || entry.error)
        return null;
      try {
        // Reads the presence byte, so this must run before the first getPage, in line with the
        // file layout.
        byte isPresent = stream.readByte();
        if (isPresent == (byte)0)
          return null;

        int dictionarySize = stream.readInt();
        int rawEncoding = stream.readInt();
        Encoding encoding = converter.getEncoding(
                org.apache.parquet.format.Encoding.findByValue(rawEncoding));
        int decompressedSize = stream.readInt();
        BytesInput result = getBytesInputForPage(decompressedSize, stream.readInt());
        return new DictionaryPage(result, dictionarySize, encoding);
      } catch (java.io.IOException ioe) {
        entry.error = true; // Mark this entry as having encountered an error.
        getLog().error("CacheEntryReader: error while reading dictionary page " + entry, ioe);
        entry = null;
        throw new RuntimeException(ioe);
      }
    }
  }

  // CachingPageReader is the implementation of the PageReader which caches
  // the data pages as they are read. The PageReader is wrapped around the parent
  // PageReader used for reading pages off of disk.
  public static class CachingPageReader implements PageReader {
    private PageReader parent;
    private CacheEntryWriter writer;

    public CachingPageReader(CacheEntry entry, PageReader parentPageReader) {
      parent = parentPageReader;
      writer = new CacheEntryWriter(entry);
    }
    @Override
    public long getTotalValueCount() {
      return parent.getTotalValueCount();
    }
    @Override
    public DataPage readPage() {
      // The parent's null at the end of the pages triggers CLOSE, and the null is still returned.
      DataPage page = parent.readPage();
      if (page != null) {
        page = writer.addPage(page);
      } else {
        // We have finished reading _all_ data pages. Send a request to flush
        // and finish this column.
        writer.finish();
      }
      return page;
    }
    @Override
    public DictionaryPage readDictionaryPage() {
      // A null dictionary is passed through and recorded as absent.
      return writer.addDictionaryPage(parent.readDictionaryPage());
    }
  }

  /**
   * Serves a ready entry from its file, with the value count recorded while writing.
   */
  public static class CachedPageReader implements PageReader {
    CacheEntryReader reader;

    public CachedPageReader(CacheEntry entry, CompressionCodecFactory codecFactory) {
      reader = new CacheEntryReader(entry, codecFactory);
    }
    @Override
    public long getTotalValueCount() {
      return reader.getTotalCount();
    }
    @Override
    public DataPage readPage() {
      return reader.getPage();
    }
    @Override
    public DictionaryPage readDictionaryPage() {
      return reader.getDictionaryPage();
    }

    public String getFileLocation() {
      return cache.getEntryLocation(reader.entry).getAbsolutePath();
    }

    public void setEntryError() {
      reader.entry.error = true;
    }
    public boolean entryIsCompressed() {
      return reader.entry.isCompressed();
    }
  }

  public CachingPageReadStore(PageReadStore parent, long rowCount,
      long rowIndexOffset, Map<ColumnPath, CacheColumn> cacheColumns,
      CompressionCodecFactory codecFactory) throws IOException {
      this.rowCount = rowCount;
      this.rowIndexOffset = rowIndexOffset;
      this.parent = parent;
      this.cacheColumns = cacheColumns;
      this.codecFactory = codecFactory;

      // Called on every construction; only the first call starts the workers.
      startWriters();
  }

  public interface CacheColumn {
    boolean inCache();
    PageReader getPageReader(CompressionCodecFactory codecFactory, PageReader parent)
        throws java.io.IOException;
    PageReader getPageReader(CompressionCodecFactory codecFactory)
        throws java.io.IOException;
    void release();

    /**
     * The unified check pins and unpins a handle only to ask. The other path checks the key alone,
     * so it also answers true for an entry still being written.
     */
    static boolean inCache(String filePath, long fileSize, BlockMetaData block, ColumnChunkMetaData column, boolean unified) {
      if (unified) {
        UnifiedCacheColumn cacheColumn = new UnifiedCacheColumn(filePath, fileSize, column, false, 0.0, null);
        boolean ret = cacheColumn.inCache();
        cacheColumn.release();
        return ret;
      } else {
        List<String> entryKey = CachingParquetFileReader.generateEntryKey(filePath, fileSize, block.getStartingPos(), column.getPath());
        return cache.entryExists(entryKey);
      }
    }

    static CacheColumn create(String filePath, long fileSize, BlockMetaData block, ColumnChunkMetaData column, double minCompressionRatio, boolean readOnly, boolean unified, FileScanMetrics metrics) {
      if (unified) {
        return new UnifiedCacheColumn(filePath, fileSize, column, readOnly, minCompressionRatio, metrics);
      } else {
        return new DBIOCacheColumn(filePath, fileSize, block, column, minCompressionRatio, readOnly, metrics);
      }
    }
  }

  /**
   * Holds one reference on entry from construction until release, which keeps the chunk from being
   * evicted while its pages are read or written. entry is null when the lookup missed, space
   * couldn't be freed or an existing entry isn't usable. Reading then goes to the parent
   * unchanged.
   */
  private static class DBIOCacheColumn implements CacheColumn {
    final CacheEntry entry;
    public DBIOCacheColumn(
        String filePath,
        long fileSize,
        BlockMetaData block,
        ColumnChunkMetaData column,
        double minCompressionRatio,
        boolean readOnly,
        FileScanMetrics metrics
    ) {
      List<String> entryKey = CachingParquetFileReader.generateEntryKey(filePath, fileSize, block.getStartingPos(), column.getPath());
      if (readOnly) {
        entry = cache.getEntryIfExists(entryKey, column, minCompressionRatio);
      } else {
        entry = cache.getOrCreateEntry(entryKey, column, minCompressionRatio);
      }

      if (metrics == null) {
        // short-circuit if there are no stats to populate
        return;
      }

      // incrementally populate cache hit rate metrics
      if (inCache()) {
        // this is a cache hit, so add stats to aggregated metrics for hits
        metrics.incHitBytes(column.getTotalSize());
        metrics.incHitBytesUncompressed(column.getTotalUncompressedSize());
        return;
      }

      if (readOnly) {
        // this is a cache miss, and its just a lookup
        // so don't count it as directly contributing to cache miss
        return;
      }

      metrics.incMissBytes(column.getTotalSize());
      metrics.incMissBytesUncompressed(column.getTotalUncompressedSize());

      if (entry == null) {
        // no cache entry was available, so nothing will be written
        return;
      }

      // if cache miss, we will populate the cache, so assume writes to cache
      metrics.incWriteBytes(column.getTotalSize());
      metrics.incWriteBytesUncompressed(column.getTotalUncompressedSize());

      // If entry is compressed, then written bytes will be compressed
      // Otherwise, written bytes will be uncompressed
      if (entry.isCompressed()) {
        metrics.incWriteBytesStoredCompressed(column.getTotalSize());
      } else {
        metrics.incWriteBytesStoredUncompressed(column.getTotalUncompressedSize());
      }
    }

    @Override
    public boolean inCache() {
      // A non-null entry that isn't ready is one this column just created and will fill.
      return entry != null && entry.ready;
    }

    @Override
    public void release() {
      if (entry != null) {
        cache.releaseEntry(entry);
      }
    }

    @Override
    public PageReader getPageReader(CompressionCodecFactory codecFactory, PageReader parent) {
      assert(!inCache());
      if (entry == null) {
        return parent;
      }
      return new CachingPageReader(entry, parent);
    }

    @Override
    public PageReader getPageReader(CompressionCodecFactory codecFactory) {
      assert(inCache());
      return new CachedPageReader(entry, codecFactory);
    }
  }

  /**
   * Uses the global DiskCache. The handle is pinned in the constructor and unpinned by release.
   */
  private static class UnifiedCacheColumn implements CacheColumn {
    final DiskCache cache = DiskCache.global();
    final FileScanMetrics metrics;
    final DiskCache.Handle handle;
    final boolean inCache;
    final double minCompressionRatio;
    final boolean bypassOnMiss;
    final ColumnChunkMetaData column;

    public UnifiedCacheColumn(
        String filePath,
        long fileSize,
        ColumnChunkMetaData column,
        boolean readOnly,
        double minCompressionRatio,
        FileScanMetrics metrics
    ) {
      this.metrics = metrics;
      this.handle = cache.pinColumnChunk(filePath, fileSize, column.getStartingPos());
      // Chunks over 1 GiB uncompressed (1024^3 = 1073741824 bytes) are never treated as cached and
      // are read straight from the parent, though the handle is still pinned.
      boolean tooBig = column.getTotalUncompressedSize() > (1024 * 1024 * 1024);
      this.inCache = !tooBig && cache.has(handle);
      this.minCompressionRatio = minCompressionRatio;
      this.bypassOnMiss = readOnly || tooBig;
      this.column = column;

      if (metrics == null) {
        // short-circuit if there are no stats to populate
        return;
      }

      // incrementally populate cache hit rate metrics
      if (inCache()) {
        // this is a cache hit, so add stats to aggregated metrics for hits
        metrics.incHitBytes(column.getTotalSize());
        metrics.incHitBytesUncompressed(column.getTotalUncompressedSize());
        return;
      }

      if (readOnly) {
        // this is a cache miss, and its just a lookup
        // so don't count it as directly contributing to cache miss
        return;
      }

      metrics.incMissBytes(column.getTotalSize());
      metrics.incMissBytesUncompressed(column.getTotalUncompressedSize());
    }

    @Override
    public boolean inCache() {
      return inCache;
    }

    @Override
    public void release() {
      cache.unpin(handle);
    }

    @Override
    public PageReader getPageReader(CompressionCodecFactory codecFactory, PageReader parent) throws java.io.IOException {
      assert(!inCache());
      if (bypassOnMiss) {
        return parent;
      }
      DiskCache.GetOptions options = new DiskCache.GetOptions();
      options.fetch_$eq(writer -> populate(parent, writer));

      ByteBuffer bytes = cache.get(handle, options);
      return new DiskCache.PageReader(bytes, column, codecFactory);
    }

    private void populate(PageReader parent, DiskCache.Writer writer) {
      DiskCache.PageWriter pageWriter = new DiskCache.PageWriter(
        writer,
        column,
        minCompressionRatio
      );

      // The dictionary is read before any data page, and the parent reader is consumed completely.
      // Write metrics are added only after the last page.
      DictionaryPage dict = parent.readDictionaryPage();
      if (dict != null) {
        pageWriter.addPage(dict);
      }
      while (true) {
        DataPage page = parent.readPage();
        if (page == null) {
          pageWriter.close();
          if (metrics != null) {
            metrics.incWriteBytes(column.getTotalSize());
            metrics.incWriteBytesUncompressed(column.getTotalUncompressedSize());
            metrics.incWriteBytesStoredCompressed(pageWriter.bytesCachedCompressed());
            metrics.incWriteBytesStoredUncompressed(pageWriter.bytesCachedDecompressed());
          }
          return;
        }
        pageWriter.addPage(page);
      }
    }

    @Override
    public PageReader getPageReader(CompressionCodecFactory codecFactory) throws java.io.IOException {
      assert(inCache());
      return new DiskCache.PageReader(
        cache.get(handle, new DiskCache.GetOptions()),
        column,
        codecFactory
      );
    }
  }

  @Override
  public PageReader getPageReader(ColumnDescriptor cd) {
      // Columns without a CacheColumn bypass caching entirely.
      CacheColumn cacheColumn = cacheColumns.get(ColumnPath.get(cd.getPath()));
      if (cacheColumn == null) {
        // The column isn't in the cache read store - grab from the parent.
        return parent.getPageReader(cd);
      }

      try {
        if (cacheColumn.inCache()) {
          return cacheColumn.getPageReader(codecFactory);
        } else {
          return cacheColumn.getPageReader(codecFactory, parent.getPageReader(cd));
        }
      } catch (java.io.IOException ioe) {
        // PageReadStore.getPageReader declares no checked exception, so the IOException is
        // wrapped.
        throw new RuntimeException("cache-populating page reader failed", ioe);
      }
  }

  @Override
  public Optional<Long> getRowIndexOffset() {
    return Optional.of(rowIndexOffset);
  }

  @Override
  public long getRowCount() {
      return rowCount;
  }
}
