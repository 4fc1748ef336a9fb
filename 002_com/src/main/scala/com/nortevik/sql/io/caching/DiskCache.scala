/*
 * Wraps a native disk cache of byte ranges keyed by file path and modification time, with every
 * native object held as a pointer that close or unpin releases and then sets to zero. Callers pin
 * an entry to get a Handle and read it with get. A GetOptions can carry a Fetcher, which fills an
 * absent entry through a Writer, and an Observer, which receives timing events. PageWriter turns
 * Parquet pages into Thrift headers plus bodies for a native page writer bound to a Writer.
 * PageReader reads such pages back from a direct buffer and decompresses the pages the native side
 * kept compressed.
 */
package com.nortevik.sql.io.caching

import java.io._
import java.nio.ByteBuffer

import org.apache.spark.{SparkEnv, TaskContext}
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.executor.TaskMetricsEdge._
import org.apache.spark.util.{UtilsEdge => Utils}

import org.apache.parquet.bytes.{ByteBufferInputStream, BytesInput}
import org.apache.parquet.column.page.{DataPage, DataPageV1, DataPageV2, DictionaryPage}
import org.apache.parquet.column.page.PageEdge.PageEdgeOps
import org.apache.parquet.compression.CompressionCodecFactory
import org.apache.parquet.format._
import org.apache.parquet.format.converter.ParquetMetadataConverter
import org.apache.parquet.hadoop.metadata.{ColumnChunkMetaData, CompressionCodecName}

object DiskCache {
  /** An observer to receive notifications about the events that happen during the DiskCache i/o */
  trait Observer {
    /**
     * Keytype is the type of object being accessed. Event type is the kind of event that
     * happened. StartNs and endNs are the start and end of the operation in nanoseconds.
     * NumBytes is the number of bytes involved in the operation.
     */
    def observe(
        keyType: Byte,
        eventType: Byte,
        startNs: Long,
        endNs: Long,
        numBytes: Long): Unit
  }

  /**
   * Produces the bytes for a cache entry that is absent by writing them into the given Writer; it
   * may fail with IOException.
   */
  trait Fetcher {
    @throws(classOf[IOException])
    def fetch(w: Writer): Unit
  }

  /**
   * Looks up the usage-logging Scala object through its static MODULE$ field. It is null when the
   * class cannot be found, so every user checks for null first; other reflection errors are not
   * caught.
   */
  lazy val usageLog: Observer =
    try {
      Utils.classForName("com.nortevik.sql.io.caching.UsageLoggingObserver$")
        .getField("MODULE$").get(null).asInstanceOf[Observer]
    } catch {
      case e: ClassNotFoundException => null
    }

  /**
   * Used for work that has no task: it forwards only to the usage log and never to task metrics.
   */
  lazy val asyncObserver = new Observer {
    override def observe(keyType: Byte, eventType: Byte, startNs: Long, endNs: Long,
        numBytes: Long): Unit = {
      if (usageLog != null) {
        usageLog.observe(keyType, eventType, startNs, endNs, numBytes)
      }
    }
  }

  // Observe function called per task. As there can be Async threads running that are not
  // associated with a Task, this function handles the no-task case. This calls into
  // LoggingObservers and task metrics observers.
  class TaskObserver() extends Observer {
    /**
     * Captured once, when the observer is built, from the current thread's TaskContext. An
     * observer built on a thread without a task records no task metrics.
     */
    val diskCacheMetricsForTask =
      Option(TaskContext.get()).map(_.taskMetrics().diskCacheMetrics)

    override def observe(keyType: Byte, eventType: Byte, startNs: Long, endNs: Long, numBytes: Long): Unit = {
      if (usageLog != null) {
        usageLog.observe(keyType, eventType, startNs, endNs, numBytes)
      }
      diskCacheMetricsForTask.foreach(_.observe(keyType, eventType, startNs, endNs, numBytes))
    }
  }

  /**
   * Per-call settings for get. fetch starts as null, and observe starts as a TaskObserver bound to
   * the thread that builds these options.
   */
  class GetOptions() {
    var fetch: Fetcher = null
    var observe: Observer = new TaskObserver()
  }

  object PageReader {
    /**
     * bytes holds one page, header included; decompressed tells whether the native side stored the
     * body without compression.
     */
    final case class Page(var bytes: ByteBuffer, var decompressed: Boolean)
  }

  final class PageReader(
      val data: ByteBuffer,
      val column: ColumnChunkMetaData,
      cf: CompressionCodecFactory)
    extends org.apache.parquet.column.page.PageReader with AutoCloseable {

    NativeDiskCache.load()
    // The native reader is created over this buffer, which must be direct.
    assert(data.isDirect)

    private var ptr = NativePageReader.create(data)
    private val decompressor = cf.getDecompressor(column.getCodec)

    /**
     * Reads the first page eagerly. A dictionary page is kept in exactly one slot: the first if
     * its body is already decompressed, the second if it is not. Any other first page resets the
     * reader, so readPage sees that page again.
     */
    val (dictPage, compressedDictPage) = {
      val page = NativePageReader.readPage(ptr)
      if (page == null) {
        (null, null)
      } else {
        val input = ByteBufferInputStream.wrap(page.bytes)
        // Reading the header consumes it from input, so the slice of what remains is the page
        // body.
        val hdr = Util.readPageHeader(input)
        if (hdr.getType != PageType.DICTIONARY_PAGE)  {
          NativePageReader.reset(ptr)
          (null, null)
        } else {
          val dict = new DictionaryPage(
            BytesInput.from(input.slice(input.available)),
            hdr.uncompressed_page_size,
            hdr.dictionary_page_header.num_values,
            converter.getEncoding(hdr.dictionary_page_header.encoding))
          if (page.decompressed) {
            (dict, null)
          } else {
            (null, dict)
          }
        }
      }
    }

    override def getTotalValueCount(): Long = column.getValueCount

    /**
     * Cuts src into views that share its memory: one view for each given length, counted from
     * index 0, and a final view for the rest. For example, lengths 3 and 5 on a 20-byte buffer
     * give [0,3), [3,8) and [8,20). src is left at position 8.
     */
    private def split(src: ByteBuffer, lengths: Int*) = {
      val splits = new Array[ByteBuffer](lengths.size + 1)
      var pos = 0
      for (i <- 0 until lengths.size) {
        src.position(pos)
        val len = lengths(i)
        val b = src.slice()
        b.limit(len)
        splits(i) = b
        pos += len
      }
      src.position(pos)
      splits(splits.length - 1) = src.slice()
      splits
    }

    /**
     * Returns null when the first page was not a dictionary. A compressed dictionary is
     * decompressed again on every call, since the result is not stored.
     */
    override def readDictionaryPage(): DictionaryPage = {
      (dictPage, compressedDictPage) match {
        case (null, null) =>
          null
        case (page, null) =>
          page
        case (null, page) =>
          new DictionaryPage(
            decompressor.decompress(page.getBytes, page.getUncompressedSize),
            page.getDictionarySize,
            page.getEncoding)
      }
    }

    /**
     * Walks the native pages and skips every type other than V1 and V2 data pages. A V1 page is
     * built inside the loop. A V2 page stops the loop with isV2 set, so hdr, buf and page are used
     * after it. The method returns null once the reader is exhausted.
     */
    override def readPage(): DataPage = {
      var page = NativePageReader.readPage(ptr)

      var hdr: PageHeader = null
      var buf: ByteBuffer = null
      var result: DataPage = null
      var isV2 = false

      while (page != null && result == null && !isV2) {
        // The header is parsed from a slice, so the position of page.bytes is not moved by the
        // parse.
        val input = ByteBufferInputStream.wrap(page.bytes.slice)
        hdr = Util.readPageHeader(input)

        // The header length is the capacity minus the bytes left unread. For example, with
        // capacity 100 and 88 bytes left, the body starts at position 12.
        page.bytes.position(page.bytes.capacity - input.available)
        buf = page.bytes.slice

        hdr.getType match {
          case PageType.DATA_PAGE =>
            val h = hdr.data_page_header
            var data = BytesInput.from(buf)
            if (!page.decompressed) {
              // Only bodies that the native side stored compressed are decompressed, to the size
              // given in the header.
              data = decompressor.decompress(data, hdr.uncompressed_page_size)
            }
            result = new DataPageV1(data,
              h.num_values, hdr.uncompressed_page_size, null,
              converter.getEncoding(h.repetition_level_encoding),
              converter.getEncoding(h.definition_level_encoding),
              converter.getEncoding(h.encoding))

          case PageType.DATA_PAGE_V2 =>
            isV2 = true

          case _ =>
            LOG.warn("skipping page of type {} of size {}", hdr.getType,
              hdr.compressed_page_size.asInstanceOf[Any])
            // Moves on to the next page; a null result ends the loop.
            page = NativePageReader.readPage(ptr)
        }
      }

      if (result != null) {
        result
      } else if (page == null) {
        null
      } else {
        // A V2 body holds the repetition levels, then the definition levels, then the data. Only
        // the data part (splits(2)) goes through the decompressor.
        val h = hdr.data_page_header_v2
        val splits =
          split(buf, h.repetition_levels_byte_length, h.definition_levels_byte_length)
        if (page.decompressed) {
          DataPageV2.uncompressed(
            h.num_rows,
            h.num_nulls,
            h.num_values,
            BytesInput.from(splits(0)),
            BytesInput.from(splits(1)),
            converter.getEncoding(h.encoding),
            BytesInput.from(splits(2)),
            null)
        } else {
          assert(h.is_compressed)
          // The decompressed size of the data excludes the level bytes. For example, 1000 - 40 -
          // 60 = 900.
          val size =
            hdr.uncompressed_page_size - h.repetition_levels_byte_length -
              h.definition_levels_byte_length
          DataPageV2.compressed(
            h.num_rows,
            h.num_nulls,
            h.num_values,
            BytesInput.from(splits(0)),
            BytesInput.from(splits(1)),
            converter.getEncoding(h.encoding),
            decompressor.decompress(BytesInput.from(splits(2)), size),
            hdr.uncompressed_page_size,
            null)
        }
      }
    }

    override def close(): Unit = {
      NativePageReader.dispose(ptr)
      ptr = 0
    }
  }

  /**
   * Feeds pages to a native page writer attached to the Writer's pointer, created with the column
   * codec's numeric id and min_compression_ratio. For each page, the native side reports whether
   * it stored the page decompressed.
   */
  final class PageWriter(
      out: Writer,
      val column: ColumnChunkMetaData,
      min_compression_ratio: Double)
    extends AutoCloseable {

    NativeDiskCache.load()

    private var ptr = NativePageWriter.create(
      out.ptr,
      column.getCodec.getParquetCompressionCodec.getValue,
      min_compression_ratio)

    /**
     * Reused to serialize each header and reset after each page.
     */
    private val buf = new ByteArrayOutputStream()

    /**
     * Running totals taken from header sizes, split by how the native side stored each page.
     */
    var bytesCachedCompressed = 0
    var bytesCachedDecompressed = 0

    /**
     * Routes a page to its typed overload; any other page class raises an IOException.
     */
    def addPage(p: org.apache.parquet.column.page.Page): Unit = {
      p match {
        case v1: DataPageV1 => addPage(v1)
        case v2: DataPageV2 => addPage(v2)
        case dict: DictionaryPage => addPage(dict)
        case _ =>
          throw new IOException("unsupported page type " + p.getClass.getName)
      }
    }

    def addPage(p: DictionaryPage): Unit = {
      val h = header(PageType.DICTIONARY_PAGE, p)
      h.setDictionary_page_header(
        new DictionaryPageHeader(
          p.getDictionarySize,
          converter.getEncoding(p.getEncoding)))
      // Compressed bytes are stored when the page carries them, and raw bytes otherwise.
      if (p.getCompressedBytes == null) {
        add(h, p.getBytes.toByteArray)
      } else {
        add(h, p.getCompressedBytes.toByteArray)
      }
    }

    def addPage(p: DataPageV1): Unit = {
      val h = header(PageType.DATA_PAGE, p)
      val s = new Statistics()
      s.setMax_value(p.getStatistics.getMaxBytes)
      s.setMin_value(p.getStatistics.getMinBytes)
      // The null count is copied only when the source statistics have one set.
      if (p.getStatistics.isNumNullsSet) {
        s.setNull_count(p.getStatistics.getNumNulls)
      }
      h.setData_page_header(
          new DataPageHeader(
            p.getValueCount,
            converter.getEncoding(p.getValueEncoding),
            converter.getEncoding(p.getDlEncoding),
            converter.getEncoding(p.getRlEncoding))
          .setStatistics(s))
      if (p.getCompressedBytes == null) {
        add(h, p.getBytes.toByteArray)
      } else {
        add(h, p.getCompressedBytes.toByteArray)
      }
    }

    def addPage(p: DataPageV2): Unit = {
      val h = header(PageType.DATA_PAGE_V2, p)
      h.setData_page_header_v2(
        new DataPageHeaderV2(
          p.getValueCount,
          p.getNullCount,
          p.getRowCount,
          converter.getEncoding(p.getDataEncoding),
          p.getDefinitionLevels.size.toInt,
          p.getRepetitionLevels.size.toInt))
      // The three parts are concatenated into a buffer sized exactly by the header. Writing more
      // than that size makes getBuf throw.
      if (p.getCompressedBytes == null) {
        h.data_page_header_v2.setIs_compressed(false)
        val buf = new OutputStream(h.uncompressed_page_size)
        p.getRepetitionLevels.writeAllTo(buf)
        p.getDefinitionLevels.writeAllTo(buf)
        p.getData.writeAllTo(buf)
        add(h, buf.getBuf)
      } else {
        h.data_page_header_v2.setIs_compressed(p.isCompressed)
        val buf = new OutputStream(h.compressed_page_size)
        p.getRepetitionLevels.writeAllTo(buf)
        p.getDefinitionLevels.writeAllTo(buf)
        p.getCompressedBytes.writeAllTo(buf)
        add(h, buf.getBuf)
      }
    }

    /**
     * An uncompressed page uses its uncompressed size for both header sizes, and this is only
     * allowed for V1 and dictionary pages when the column codec is UNCOMPRESSED. For a compressed
     * V2 page, the level bytes are added to the compressed size. For example, 500 + 60 + 40 = 600.
     */
    private def header(
        pt: PageType,
        p: org.apache.parquet.column.page.Page): PageHeader = {
      if (p.getCompressedBytes == null) {
        if (pt != PageType.DATA_PAGE_V2) {
          assert(column.getCodec == CompressionCodecName.UNCOMPRESSED)
        }
        new PageHeader(pt, p.getUncompressedSize, p.getUncompressedSize)
      } else {
        var size = p.getCompressedBytes.size
        if (pt == PageType.DATA_PAGE_V2) {
          val v2 = p.asInstanceOf[DataPageV2]
          size += v2.getDefinitionLevels.size + v2.getRepetitionLevels.size
        }
        new PageHeader(pt, p.getUncompressedSize, size.toInt)
      }
    }

    /**
     * Serializes the header, hands the header and body to the native writer, and then adds the
     * page's size to one of the two counters.
     */
    private def add(h: PageHeader, data: Array[Byte]): Unit = {
      Util.writePageHeader(h, buf)
      val decompressed = NativePageWriter.addPage(ptr, buf.toByteArray, data)
      buf.reset()
      if (decompressed) {
        bytesCachedDecompressed += h.uncompressed_page_size
      } else {
        bytesCachedCompressed += h.compressed_page_size
      }
    }

    override def close(): Unit = {
      NativePageWriter.dispose(ptr)
      ptr = 0
    }

    /**
     * Returns the backing array without copying. The length check confirms that the array was
     * never grown, so it is exactly initSize bytes long.
     */
    final private class OutputStream(initSize: Int)
        extends ByteArrayOutputStream(initSize) {
      def getBuf: Array[Byte] = {
        if (initSize != buf.length) {
          throw new RuntimeException("initial size changed")
        }
        buf
      }
    }
  }

  /**
   * Creates a disk cache in local subdirectories for `prefix`, configured by the cache
   * settings in `conf`.
   */
  def forConfig(conf: org.apache.spark.SparkConf, prefix: String): DiskCache = {
    // Subdirectories for the prefix are created locally and passed to the native cache as absolute
    // paths.
    val dirs = CachingUtils.createLocalSubdirs(prefix).map(_.getAbsolutePath)
    new DiskCache(
      dirs,
      conf.get(com.nortevik.sql.DatabricksStaticSQLConf.PARQUET_CACHE_MAX_DISK_USAGE),
      conf.get(com.nortevik.sql.DatabricksStaticSQLConf.IO_CACHE_GUARANTEED_DISK_UTILIZATION),
      conf.get(com.nortevik.sql.DatabricksStaticSQLConf.IO_CACHE_MIN_DISK_AVAILABLE),
      conf.get(com.nortevik.sql.DatabricksStaticSQLConf.IO_CACHE_TRACEFILE))
  }

  /**
   * The process-wide cache is created on first access, so SparkEnv must be set by then.
   */
  lazy val global = forConfig(SparkEnv.get.conf, "unified_cache")

  /**
   * Holds a native writer pointer. Its constructor is private to DiskCache, and maxSize is fixed
   * at Int.MaxValue.
   */
  final case class Writer private (private[DiskCache] val ptr: Long) {
    val maxSize: Int = Integer.MAX_VALUE

    def append(data: Array[Byte], offset: Int, length: Int): Unit = {
      NativeWriter.append(ptr, data, offset, length)
    }

    def append(data: Array[Byte]): Unit = {
      append(data, 0, data.length)
    }
  }

  /**
   * A Handle refers to a pinned cache entry until it is unpinned.
   */
  final case class Handle private (private[DiskCache] var ptr: Long) {
    /**
     * Returns the native key of the pinned entry, which pin accepts to pin the entry again.
     */
    def key(): Array[Byte] = NativeDiskCache.key(ptr)
  }

  /**
   * Shared by both page classes to map encodings between Parquet's Thrift and library forms.
   */
  private val converter = new ParquetMetadataConverter
  private val LOG = org.slf4j.LoggerFactory.getLogger(getClass)
}

/**
 * An interval cache storing byte ranges identified by (path, modificationTime, offset, length).
 */
final class DiskCache(
    val dirs: Array[String],              // Local root dir to store cached data.
    val guaranteedUsageBytes: Long,       // Cache can always reach up to this limit.
    val guaranteedUtilization: Double,    // Cache can always fill the utilization of the volume ...
    val minAvailableDiskSize: Long,       // ... until leaving this much space "free" on the volume.
    val tracefile: String)                // Filename for native code tracing.
  extends AutoCloseable {

  import DiskCache._

  NativeDiskCache.load()
  /**
   * Creates the native cache; every method below passes this pointer.
   */
  private var ptr =
    NativeDiskCache.create(
      dirs, guaranteedUsageBytes, guaranteedUtilization, minAvailableDiskSize, tracefile)

  /**
   * Each pin method returns a Handle that must later be passed to unpin.
   */
  def pinRange(filepath: String, modtime: Long, offset: Long, length: Long): Handle = {
    Handle(NativeDiskCache.pinRange(ptr, filepath, modtime, offset, length))
  }

  def pinMetadata(filepath: String, modtime: Long): Handle =
    Handle(NativeDiskCache.pinFooter(ptr, filepath, modtime))

  def pinColumnChunk(filepath: String, modtime: Long, columnOffset: Long): Handle =
    Handle(NativeDiskCache.pinColumnChunk(ptr, filepath, modtime, columnOffset))

  def pin(key: Array[Byte]): Handle = Handle(NativeDiskCache.pin(ptr, key))

  /**
   * After unpin, the handle's pointer is zero, so the handle no longer refers to any entry.
   */
  def unpin(handle: Handle): Unit = {
    NativeDiskCache.unpin(ptr, handle.ptr)
    handle.ptr = 0
  }

  def drain(deadline: java.time.Instant): Boolean = {
    // The deadline is passed as epoch seconds plus nanoseconds; the result comes from the native
    // side.
    NativeDiskCache.drain(ptr, deadline.getEpochSecond, deadline.getNano)
  }

  def has(handle: Handle): Boolean = NativeDiskCache.has(ptr, handle.ptr)

  /**
   * Returns the cached data as a ByteBuffer. `opts` can specify fetch functions
   * that will populate absent cache entries, and overrides for the default
   * observe function. Caller is responsible for releasing and holding the cache
   * handle referenced by `handle`.
   */
  @throws(classOf[IOException])
  def get(handle: Handle, opts: GetOptions): ByteBuffer = {
    // The options object itself is passed to native code, which reads its fetch and observe
    // fields.
    NativeDiskCache.get(ptr, handle.ptr, opts)
  }

  def remove(handle: Handle): Unit = {
    NativeDiskCache.remove(ptr, handle.ptr)
  }

  def getMaxUsage(): Long = NativeDiskCache.getMaxUsage(ptr)

  def setMaxUsage(size: Long): Unit = NativeDiskCache.setMaxUsage(ptr, size)

  def usage(): Long = NativeDiskCache.usage(ptr)

  def footerUsage(): Long = NativeDiskCache.footerUsage(ptr)

  def columnChunkUsage(): Long = NativeDiskCache.columnChunkUsage(ptr)

  def footerEntries(): Long = NativeDiskCache.footerEntries(ptr)

  def columnChunkEntries(): Long = NativeDiskCache.columnChunkEntries(ptr)

  override def close(): Unit = {
    // Frees the native cache and clears the pointer.
    NativeDiskCache.dispose(ptr)
    ptr = 0
  }

}
