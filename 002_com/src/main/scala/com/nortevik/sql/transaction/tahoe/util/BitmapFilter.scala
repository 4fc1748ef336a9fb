package com.nortevik.sql.transaction.tahoe.util

import java.util.UUID
import java.util.concurrent.TimeUnit

import scala.collection.generic.Sizing
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.Duration

import com.nortevik.sql.io.{RowIndexFilter, RowIndexFilterProvider, RowIndexFilterType}
import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.{RowIndexSetBuilder, RowIndexSetData, RowIndexSetResult}
import com.nortevik.sql.transaction.tahoe.deletionvectors.{RoaringBitmapArray, RoaringBitmapArrayFormat, StoredBitmap}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf.{DELETION_VECTORS_WRITE_PARALLELISM, DELETION_VECTORS_SERIALIZATION_FORMAT, DELETION_VECTOR_PACKING_TARGET_SIZE}
import com.nortevik.sql.transaction.tahoe.storage.dv.{DeletionVectorStore, DeletionVectorStoreEdge, SerializedBitmap}
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorCacheConfig.DISABLED
import com.nortevik.sql.util.ScalaExtensions.OptionExt

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.roaringbitmap.RelativeRangeConsumer

import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.util.threads.CapturedSparkThreadLocals
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.vectorized.WritableColumnVector
import org.apache.spark.util.{SerializableConfiguration, ThreadUtilsEdge => ThreadUtils, UtilsEdge => SparkUtils}

/** Helper methods to manage row level row index bitmap filters for Delta. */
object BitmapFilter extends DeltaLogging {
  /**
   * Groups input bitmap sizing elements to bins, based on maximum serialized
   * bytes. The actual sizing is encoded in the elements.
   */
  class BinPackingIterator[T <: Sizing](inputIter: Iterator[T], targetSize: Long)
    extends Iterator[Seq[T]] {
    private val currentBin = new scala.collection.mutable.ArrayBuffer[T]()
    private var sizeOfBitmapsForCurrentBin = 0L

    /**
     * This stays true while a filled bin is still held back, after the source is drained.
     */
    override def hasNext: Boolean = inputIter.hasNext || currentBin.nonEmpty

    override def next(): Seq[T] = {
      var resultBin: Seq[T] = null
      while (inputIter.hasNext && resultBin == null) {
        val input = inputIter.next()
        val sizeOfBitmapsForCurrentFile = input.size
        // A bin is emitted once adding this input would exceed targetSize. The input then starts
        // the next bin. A non-empty check lets a single oversized input form a bin alone. Example
        // with target 100 and sizes 60, 50, 30: the bins are [60] and [50, 30].
        if (currentBin.nonEmpty &&
          sizeOfBitmapsForCurrentBin + sizeOfBitmapsForCurrentFile > targetSize) {
          resultBin = currentBin.toVector
          sizeOfBitmapsForCurrentBin = 0
          currentBin.clear()
        }
        currentBin += input
        sizeOfBitmapsForCurrentBin += sizeOfBitmapsForCurrentFile
      }
      // The last partial bin is emitted only after the source is exhausted. On an empty source,
      // next() returns an empty bin.
      if (resultBin == null && !inputIter.hasNext) {
        // We're done, so we can consume the bin.
        resultBin = currentBin.toVector
        currentBin.clear()
      }
      resultBin
    }
  }

  /** Context for storing a row index set into a Deletion Vector. */
  case class DeletionVectorMapperContext(
    dvStore: DeletionVectorStoreEdge,
    writer: DeletionVectorStore.Writer,
    tablePath: Path,
    fileId: UUID,
    prefix: String,
    serializationFormat: RoaringBitmapArrayFormat.Value)

  /**
   * Custom iterator to allow writing bitmaps using multiple threads. Elements are prefetched
   * from the incoming iterator so that several of them can be processed at the same time.
   *
   * The output order is guaranteed to match the input order of the iterator.
   */
  private[tahoe] class ParallelWriteIterator[Item, Result](
    val iterator: Iterator[Item],
    val writeParallelism: Int,
    val perItemFunction: Item => Result) extends Iterator[Result] {

    /**
     * Takes care of propagating Spark Thread Local properties to Threads used by this iterator.
     */
    private val capturedSparkThreadLocals = CapturedSparkThreadLocals()

    /**
     * This is lazy so the shared pool is created only when the first item is submitted.
     */
    implicit private lazy val executionContext: ExecutionContext =
      getOrCreateParallelWriteExecutionContext(writeParallelism)

    /**
     * The capacity is only an initial sizing. ArrayDeque grows if more futures are queued.
     */
    private val resultQueue = new java.util.ArrayDeque[Future[Result]](2 * writeParallelism)

    override def hasNext: Boolean = synchronized {
      iterator.hasNext || !resultQueue.isEmpty
    }

    override def next(): Result = {
      val firstItemFuture = synchronized {
        fillQueue()
        if (resultQueue.isEmpty) {
          throw new NoSuchElementException()
        }
        resultQueue.removeFirst()
      }
      // The wait happens outside the lock on purpose. A worker must take that same lock in
      // beginProcessingNextItemIfExists before its future completes, so waiting while holding it
      // would deadlock. A failure in perItemFunction surfaces here, from the next() call for that
      // item.
      ThreadUtils.awaitResult(firstItemFuture, Duration.Inf)
    }

    /** Call this only from a synchronized block. */
    private def fillQueue(): Unit = {
      // This starts at most writeParallelism items up front. After that, each finished item starts
      // one more from its worker thread, so work keeps flowing between calls to next().
      while (iterator.hasNext && resultQueue.size() < writeParallelism) {
        beginProcessingItem(iterator.next())
      }
    }

    /** Call this only from a synchronized block. */
    private def beginProcessingItem(item: Item): Unit = {
      val resultFuture = Future {
        val resultItem = capturedSparkThreadLocals.runWithCaptured {
          perItemFunction(item)
        }
        // We always keep work in the queue, by adding a new item whenever we complete the previous
        // one.
        beginProcessingNextItemIfExists()
        resultItem
      }

      resultQueue.offer(resultFuture)
    }

    /**
     * Taking next() from the source and appending its future happen under one lock. That keeps
     * queue order equal to input order, so results come out in input order even though items
     * finish out of order.
     */
    private def beginProcessingNextItemIfExists(): Unit = synchronized {
      if (iterator.hasNext) {
        beginProcessingItem(iterator.next())
      }
    }
  }

  /**
   * Lower bound for the per-processor write parallelism used when sizing the shared
   * pool for parallel writing of Deletion Vectors.
   */
  final val MINIMUM_WRITE_PARALLELISM_FOR_POOL = 8

  /** Maximum number of threads available for parallel writing of Deletion Vectors. */
  final val MAXIMUM_PARALLEL_WRITE_POOL_SIZE = 1024

  // 'Lazy' initialization in the synchronized getOrCreateParallelWriteExecutionContext.
  private var parallelWriteThreadPool: Option[java.util.concurrent.ForkJoinPool] = None

  /**
   * The size of the pool will be
   *   availableProcessors * max(writeParallelism, MINIMUM_WRITE_PARALLELISM_FOR_POOL)
   * but no more than MAXIMUM_PARALLEL_WRITE_POOL_SIZE.
   */
  private def getOrCreateParallelWriteExecutionContext(
    writeParallelism: Int): ExecutionContext = {
    val executorParallelism = Runtime.getRuntime.availableProcessors()
    val requestedGlobalParallelism = executorParallelism * writeParallelism
    synchronized {
      // The pool is process-wide and sized once by the first caller. Later callers with a larger
      // writeParallelism get the same pool and only a warning. The warning compares against
      // processors * writeParallelism, without the minimum applied.
      val pool = parallelWriteThreadPool match {
        case Some(pool) =>
          val poolParallelism = pool.getParallelism()
          if (poolParallelism < requestedGlobalParallelism) {
            logWarning(s"""The maximum number of requested deletion vector writing threads
                 |(${requestedGlobalParallelism}) is requested to be greater than the
                 |global pool size (${poolParallelism}).
                 |The pool's size cannot be increased to accommodate this request.
                 |""".stripMargin)
          }
          pool
        case None =>
          // Example: 16 processors and writeParallelism 4 give 16 * max(4, 8) = 128 threads.
          // writeParallelism 100 gives 1600, which is capped to 1024 below.
          var maxThreadNumber = executorParallelism * math.max(
            writeParallelism,
            MINIMUM_WRITE_PARALLELISM_FOR_POOL)
          if (maxThreadNumber > MAXIMUM_PARALLEL_WRITE_POOL_SIZE) {
            logWarning(
              s"""The request for a very large number (${maxThreadNumber}) of
                 | deletion vector writing threads was ignored.
                 | Pool size was set ot the maximum of ${MAXIMUM_PARALLEL_WRITE_POOL_SIZE} instead.
                 |""".stripMargin)
            maxThreadNumber = MAXIMUM_PARALLEL_WRITE_POOL_SIZE
          }
          // Scale up the pool size based on 'writeParallelism':
          val pool = ThreadUtils.newForkJoinPool(
            s"deletionVectorPartitionWriter", maxThreadNumber)
          parallelWriteThreadPool = Some(pool)
          pool
      }
      ExecutionContext.fromExecutor(pool)
    }
  }

  /**
   * Collect stats from given deletion vector descriptors of the added files. This is a convenient
   * way to calculate all the metrics at once.
   */
  def collectDeletionVectorsStats(
    dvs: Iterable[DeletionVectorDescriptor]): BitmapFilterStats = {
    val statsBuilder = new BitmapFilterStats.Builder
    for (dv <- dvs) {
      statsBuilder.update(dv);
    }
    statsBuilder.result
  }

  /**
   * Deletes on-disk deletion vectors.
   */
  def deleteOnDiskDeletionVectors(
    hadoopConf: Configuration,
    tablePath: Path,
    dvs: Iterable[DeletionVectorDescriptor]): Unit = {
    // Only on-disk descriptors have a file to delete.
    val files = dvs.filter { _.isOnDisk }.map(_.absolutePath(tablePath))
    deleteOnDiskDeletionVectorsImpl(hadoopConf, files)
  }

  /**
   * Collect stats from given deletion vector descriptors of the removed files. This is a convenient
   * way to calculate all the metrics at once.
   * It also deletes on-disk deletion vectors.
   */
  def deleteOnDiskDeletionVectorsAndCollectStats(
    hadoopConf: Configuration,
    tablePath: Path,
    dvs: Iterable[DeletionVectorDescriptor]
  ): BitmapFilterStats = {
    val stats = collectDeletionVectorsStats(dvs)
    // dvs is iterated twice, once for stats and once for deletion, so it must be re-iterable.
    deleteOnDiskDeletionVectors(hadoopConf, tablePath, dvs)
    stats
  }

  private def deleteOnDiskDeletionVectorsImpl(
    hadoopConf: Configuration,
    files: Iterable[Path]): Unit = {
    val dvStore = DeletionVectorStoreEdge.createInstance(hadoopConf, Some(DISABLED))
    // Descriptors from one bin point to the same file at different offsets, so duplicates are
    // removed before deleting.
    dvStore.deleteAll(files.toSeq.distinct)
  }

  /** Powers of two bounding the size and cardinality buckets. */
  final val SIZE_MIN_BUCKET_POWER = 6
  /**
   * 2^28 = 268,435,456, the upper size bound.
   */
  final val SIZE_MAX_BUCKET_POWER = 28
  final val CARDINALITY_MIN_BUCKET_POWER = 6 // 64 elements
  /**
   * 2^33 = 8,589,934,592 elements, the upper cardinality bound.
   */
  final val CARDINALITY_MAX_BUCKET_POWER = 33

  /*
   * A vector filter that writes the same byte value for every row.
   */
  final case class ConstantVectorFilter(
      value: Byte
  ) extends RowIndexFilter {
    override def materializeIntoVector(start: Long, end: Long, batch: WritableColumnVector)
      : Unit = {
      // Positions 0 until end - start are written, so one batch range must fit in an Int.
      val batchSize = (end - start).toInt
      batch.putBytes(0, batchSize, value)
    }
  }

  /*
   * A basis for vector filters that map one out of two byte values to rows
   * by random access into a [[RoaringBitmapArray]].
   */
  sealed abstract class RandomLookupFilter extends RowIndexFilter {
    protected def bitmap: RoaringBitmapArray
    protected val isContainedValue: Byte
    protected val isNotContainedValue: Byte

    override def materializeIntoVector(start: Long, end: Long, batch: WritableColumnVector)
      : Unit = {
      val batchSize = (end - start).toInt
      var rowId = 0
      while (rowId < batchSize) {
        // The bitmap is queried by absolute row index, while the batch is written at the position
        // relative to start.
        val isContained = bitmap.contains(start + rowId)
        val ifContainedValue = if (isContained) isContainedValue else isNotContainedValue
        batch.putByte(rowId, ifContainedValue)
        rowId += 1
      }
    }
  }

  /*
   * A basis for vector filters that map one out of two byte values to rows
   * by using a [[RoaringBitmapArray]]'s range consumer.
   */
  sealed abstract class RangeConsumerFilter extends RowIndexFilter {
    protected def bitmap: RoaringBitmapArray
    protected val isContainedValue: Byte
    protected val isNotContainedValue: Byte

    override def materializeIntoVector(start: Long, end: Long, batch: WritableColumnVector)
    : Unit = {
      val batchSize = (end - start).toInt
      // Every row is pre-filled with the not-contained value. Only present ranges are overwritten,
      // which is why the absent callbacks do nothing. The indices passed to the consumer are
      // relative to start, matching batch positions.
      batch.putBytes(0, batchSize, isNotContainedValue)
      bitmap.forAllInRange(
        start,
        batchSize,
        new RelativeRangeConsumer {
          override def acceptPresent(i: Int): Unit =
            batch.putByte(i, isContainedValue)
          override def acceptAllPresent(start: Int, end: Int): Unit =
            batch.putBytes(start, end - start, isContainedValue)

          override def acceptAbsent(i: Int): Unit = {}
          override def acceptAllAbsent(start: Int, end: Int): Unit = {}
        })
    }
  }

  /*
   * Row filter that checks whether a row is contained in the bitmap.
   */
  object IfContained {
    final case class Provider(stored: StoredBitmap) extends RowIndexFilterProvider {
      override def retrieve(hadoopConf: Configuration): RowIndexFilter = {
        // An empty stored bitmap is answered with a constant filter without touching the deletion
        // vector store. This matches CONSTANT_FALSE_VECTOR_FILTER in getRowIndexFilterType.
        if (stored.cardinality == 0L) {
          ConstantVectorFilter(0)
        } else {
          val dvStore = DeletionVectorStoreEdge.createInstance(hadoopConf)
          val bitmap = stored.load(dvStore)
          IfContained(bitmap)
        }
      }

      override def retrieveSerialized(hadoopConf: Configuration): SerializedBitmap = {
        if (stored.cardinality == 0L) {
          StoredBitmap.EMPTY_SERIALIZED
        } else {
          val dvStore = DeletionVectorStoreEdge.createInstance(hadoopConf)
          stored.loadSerialized(dvStore)
        }
      }

      override def getSize(): Long = stored.size

      override def getCardinality(): Long = stored.cardinality

      override def getUniqueId(): String = stored.getUniqueId

      /**
       * Optimization: Deletion vectors that we store can inform about the provider
       * being trivial.
       */
      override def getRowIndexFilterType(): RowIndexFilterType = {
        if (stored.cardinality == 0L) {
          RowIndexFilterType.CONSTANT_FALSE_VECTOR_FILTER
        } else {
          RowIndexFilterType.IF_CONTAINED
        }
      }
    }
  }

  final case class IfContained(override val bitmap: RoaringBitmapArray
    ) extends RandomLookupFilter {
    override protected val isContainedValue: Byte = 1
    override protected val isNotContainedValue: Byte = 0
  }

  def ifContained(bitmapData: DeletionVectorDescriptor, tablePath: Path)
    : IfContained.Provider = {
    val stored = StoredBitmap.create(bitmapData, tablePath)
    IfContained.Provider(stored)
  }

  /*
   * Row filter that checks whether a row is not contained in the bitmap.
   */
  object IfNotContained {
    final case class Provider(stored: StoredBitmap) extends RowIndexFilterProvider {
      override def retrieve(hadoopConf: Configuration): RowIndexFilter = {
        // An empty stored bitmap means every row is not contained, hence the constant 1. This
        // matches CONSTANT_TRUE_VECTOR_FILTER in getRowIndexFilterType.
        if (stored.cardinality == 0L) {
          ConstantVectorFilter(1)
        } else {
          val dvStore = DeletionVectorStoreEdge.createInstance(hadoopConf)
          val bitmap = stored.load(dvStore)
          IfNotContained(bitmap)
        }
      }

      override def retrieveSerialized(hadoopConf: Configuration): SerializedBitmap = {
        if (stored.cardinality == 0L) {
          StoredBitmap.EMPTY_SERIALIZED
        } else {
          val dvStore = DeletionVectorStoreEdge.createInstance(hadoopConf)
          stored.loadSerialized(dvStore)
        }
      }

      override def getSize(): Long = stored.size

      override def getCardinality(): Long = stored.cardinality

      override def getUniqueId(): String = stored.getUniqueId

      /**
       * Optimization: Deletion vectors that we store can inform about the provider
       * being trivial.
       */
      override def getRowIndexFilterType(): RowIndexFilterType = {
        if (stored.cardinality == 0L) {
          RowIndexFilterType.CONSTANT_TRUE_VECTOR_FILTER
        } else {
          RowIndexFilterType.IF_NOT_CONTAINED
        }
      }
    }
  }

  final case class IfNotContained(override val bitmap: RoaringBitmapArray
    ) extends RandomLookupFilter {
    override protected val isContainedValue: Byte = 0
    override protected val isNotContainedValue: Byte = 1
  }

  def ifNotContained(bitmapData: DeletionVectorDescriptor, tablePath: Path)
    : IfNotContained.Provider = {
    val stored = StoredBitmap.create(bitmapData, tablePath)
    IfNotContained.Provider(stored)
  }

  /*
   * Row filter that applies a sub filter and additionally filters out all rows whose
   * index modulo `divisor` differs from `remainder`.
   */
  object ModShard {
    final case class Provider(remainder: Int, divisor: Int, subFilter: RowIndexFilterProvider)
      extends RowIndexFilterProvider {
      override def retrieve(hadoopConf: Configuration): RowIndexFilter = {
        val subFilterLoaded = subFilter.retrieve(hadoopConf)
        ModShard(remainder, divisor, subFilterLoaded)
      }

      override def retrieveSerialized(hadoopConf: Configuration): SerializedBitmap = {
        // The serialized form is the sub filter's bitmap alone and carries no shard information.
        subFilter.retrieveSerialized(hadoopConf)
      }

      override def getSize(): Long = subFilter.getSize

      override def getCardinality(): Long = subFilter.getCardinality

      /**
       * ModShard providers have no unique id, so callers must not ask for one.
       */
      override def getUniqueId(): String = {
        throw new UnsupportedOperationException(
          s"getUniqueId() is not implemented for ModShard bitmap filters.")
      }

      override def getRowIndexFilterType(): RowIndexFilterType = RowIndexFilterType.MOD_SHARD

    }
  }

  final case class ModShard(remainder: Int, divisor: Int, subFilter: RowIndexFilter)
    extends RowIndexFilter {
    override def materializeIntoVector(start: Long, end: Long, batch: WritableColumnVector)
      : Unit = {
      // Let the sub filter materialize into the batch, then override all values
      // that are from different shards.
      subFilter.materializeIntoVector(start, end, batch)
      val batchSize = (end - start).toInt
      var rowId = 0
      while (rowId < batchSize) {
        // The shard test uses the absolute row index. Example with divisor 4 and remainder 1: rows
        // 1, 5 and 9 keep the sub filter's value, and all other rows are set to 1. Existing 1s
        // from the sub filter are never cleared.
        val notContained = (start + rowId) % divisor != remainder
        if (notContained) {
          batch.putByte(rowId, 1)
        }
        rowId += 1
      }
    }
  }

  def modShard(remainder: Int, divisor: Int, subFilter: RowIndexFilterProvider)
    : ModShard.Provider = {
    ModShard.Provider(remainder, divisor, subFilter)
  }

  implicit class RowIdFilterDataFrameExt(df: DataFrame) {
    private[this] val filterColumn =
      df(com.nortevik.sql.io.parquet.DatabricksVectorizedParquetRecordReader.SkipRowGenerator
        .SKIP_COLUMN_NAME)

    /**
     * Rows whose skip column is true are removed, then the column itself is dropped.
     */
    def applyRowIndexFilter(): DataFrame = df.where(!filterColumn).drop(filterColumn)
  }

  def rowIndexFilterSupportedByPhotonScan(
    rowIndexFilterProvider: RowIndexFilterProvider): Boolean = {
    rowIndexFilterProvider.getRowIndexFilterType match {
      case RowIndexFilterType.IF_CONTAINED => true
      case RowIndexFilterType.IF_NOT_CONTAINED => true
      case RowIndexFilterType.CONSTANT_TRUE_VECTOR_FILTER => true
      case RowIndexFilterType.CONSTANT_FALSE_VECTOR_FILTER => true
      // MOD_SHARD and any other filter type are reported as unsupported.
      case _ => false
    }
  }

  /** Override for whether a scan is supported by Photon. */
  private[tahoe] var scanSupportedByPhotonOverride: Option[Boolean] = None

  // Returns the current override and clears it.
  def getAndResetScanSupportedByPhotonOverride(): Option[Boolean] = synchronized {
    // Reading and clearing happen under one lock, so a set override is returned to exactly one
    // caller.
    val ret = scanSupportedByPhotonOverride
    scanSupportedByPhotonOverride = None
    ret
  }

  /**
   * Helper function to generate a new file id and a [[DeletionVectorStore.Writer]]
   * for the corresponding file in the table.
   */
  def createWriter(
    dvStore: DeletionVectorStore,
    tablePath: PathWithFileSystem,
    prefix: String = ""): (DeletionVectorStore.Writer, UUID) = {
    // A fresh random id per call makes each writer target a new file name.
    val fileId = UUID.randomUUID()
    val writer = dvStore.createWriter(dvStore.generateFileNameInTable(tablePath, fileId, prefix))
    (writer, fileId)
  }

  /** Helper function to store a serialized bitmap. */
  def storeSerializedBitmap(
    writer: DeletionVectorStore.Writer,
    fileId: UUID,
    bitmapData: Array[Byte],
    cardinality: Long,
    prefix: String): DeletionVectorDescriptor = {
    // Empty sets are never written to the file. Non-empty ones are appended, so several bitmaps in
    // one bin share fileId and differ by offset.
    if (cardinality == 0) {
      DeletionVectorDescriptor.EMPTY
    } else {
      val dvRange = writer.write(bitmapData)
      DeletionVectorDescriptor.onDiskWithRelativePath(
        id = fileId,
        randomPrefix = prefix,
        sizeInBytes = bitmapData.length,
        cardinality = cardinality,
        offset = Some(dvRange.offset))
    }
  }

  /**
   * Helper function to store the primary, and if requested the secondary and tertiary,
   * row index sets of `row` as deletion vectors, and produce the corresponding
   * [[RowIndexSetResult]].
   */
  def storeBitmapsAndGenerateResult(
    dvStore: DeletionVectorStoreEdge,
    writer: DeletionVectorStore.Writer,
    tablePath: Path,
    fileId: UUID,
    prefix: String = "",
    row: RowIndexSetData,
    secondaryRowIndexSetSource: RowIndexSetBuilder.RowIndexSetSource.Type,
    tertiaryRowIndexSetSource: RowIndexSetBuilder.RowIndexSetSource.Type,
    serializationFormat: RoaringBitmapArrayFormat.Value): RowIndexSetResult = {

    val fileDvDescriptor = row.deletionVectorId.map(DeletionVectorDescriptor.fromJson(_))

    def storeRowIndexSet(
      rowIndexSetSource: RowIndexSetBuilder.RowIndexSetSource.Type,
      mergedPrimary: Option[RoaringBitmapArray]): Option[DeletionVectorDescriptor] = {
      val rowIndexSetAndCardinality = rowIndexSetSource match {
        case RowIndexSetBuilder.RowIndexSetSource.SECONDARY_COLUMN =>
          assert(row.secondaryRowCount.isDefined)
          assert(row.secondaryRowIndexSet.isDefined)
          Some((row.secondaryRowIndexSet.get, row.secondaryRowCount.get))
        // The unmerged primary set is stored separately only when the file already had a deletion
        // vector. Otherwise the primary descriptor already holds exactly these rows, and the case
        // falls through to None.
        case RowIndexSetBuilder.RowIndexSetSource.UNMERGED_PRIMARY
          if fileDvDescriptor.isDefined =>
          Some((row.primaryRowIndexSet, row.primaryRowIndexCount))
        case RowIndexSetBuilder.RowIndexSetSource.MERGED_PRIMARY_AND_SECONDARY =>
          assert(secondaryRowIndexSetSource
            == RowIndexSetBuilder.RowIndexSetSource.SECONDARY_COLUMN,
            "Storing a merged primary and secondary row index set requires building " +
              "a secondary row index set.")
          assert(row.secondaryRowCount.isDefined)
          assert(row.secondaryRowIndexSet.isDefined)
          // Use the already merged primary bitmap if there is one, else load it from the
          // file's existing deletion vector or from the primary row index set.
          val primaryBitmap = mergedPrimary.getOrElse {
            if (fileDvDescriptor.isDefined) {
              // Load if not already loaded
              StoredBitmap.create(fileDvDescriptor.get, tablePath).load(dvStore)
            } else {
              RoaringBitmapArray.readFrom(row.primaryRowIndexSet)
            }
          }
          val secondaryBitmap = RoaringBitmapArray.readFrom(row.secondaryRowIndexSet.get)
          // merge changes primaryBitmap in place. When it is the shared mergedPrimary, that bitmap
          // keeps the secondary rows afterwards. Merging the same secondary set again leaves it
          // unchanged.
          primaryBitmap.merge(secondaryBitmap)
          Some((primaryBitmap.serializeAsByteArray(serializationFormat),
            primaryBitmap.cardinality))
        case _ => None
      }
      rowIndexSetAndCardinality.map { case (bitmap, cardinality) =>
        storeSerializedBitmap(writer, fileId, bitmap, cardinality, prefix)
      }
    }

    val (primaryDvDescriptor, mergedPrimary) = fileDvDescriptor match {
      case _ if row.primaryRowIndexCount > 0 && fileDvDescriptor.isDefined =>
        // Scenario 1: We have primary rows, and already have a (persisted) deletion vector.
        // Then merge new deleted rows (the serialized primary row index vector) with that DV.

        // load the existing DV bitmap
        val dvBitmap = StoredBitmap.create(fileDvDescriptor.get, tablePath)
          .load(dvStore)

        // Merge with the serialized bitmap
        val primaryBitmap = RoaringBitmapArray.readFrom(row.primaryRowIndexSet)

        val existingDVcardinality = dvBitmap.cardinality
        dvBitmap.merge(primaryBitmap)
        // Merge is a union, so the sum only holds if none of the new rows were already in the
        // existing deletion vector. An overlap is recorded as an event, but the write still goes
        // ahead with the merged cardinality.
        if (!(dvBitmap.cardinality == existingDVcardinality + primaryBitmap.cardinality)) {
          recordDeltaEvent(
            null,
            "delta.assertions.deletionVectorMergeCardinalityMismatch",
            data = Map(
              "existingDvCardinality" -> existingDVcardinality,
              "primaryDvCardinality" -> primaryBitmap.cardinality,
              "mergedDvCardinality" -> dvBitmap.cardinality),
            path = Some(tablePath))
        }

        val descriptor = storeSerializedBitmap(writer, fileId,
          dvBitmap.serializeAsByteArray(serializationFormat), dvBitmap.cardinality, prefix)
        (descriptor, Some(dvBitmap))

      case _ if fileDvDescriptor.isDefined =>
        // Scenario 2: We don't have new primary rows, but already have a (persisted) DV on disk
        // => keep the existing DV.
        val descriptor = fileDvDescriptor.get
        (descriptor, None)
      case _ =>
        // Scenario 3: No existing DV. Store the primary row index set as a new DV.
        val descriptor =
          // With no existing deletion vector and zero primary rows, nothing is written and the
          // empty descriptor is returned.
          storeSerializedBitmap(writer, fileId, row.primaryRowIndexSet, row.primaryRowIndexCount,
            prefix)
        (descriptor, None)
    }

    // Now, store the secondary row index set, if requested.
    val secondaryDvDescriptor = storeRowIndexSet(secondaryRowIndexSetSource, mergedPrimary)

    // Now, store the tertiary row index set, if requested.
    val tertiaryDvDescriptor = storeRowIndexSet(tertiaryRowIndexSetSource, mergedPrimary)

    RowIndexSetResult.fromRowIndexSetData(
      row, primaryDvDescriptor, secondaryDvDescriptor, tertiaryDvDescriptor,
      fileDvDescriptor.map(_.cardinality))
  }

  /**
   * Creates a partition mapper that bin-packs the inputs and calls `callbackFn` for each
   * input with a context for writing into the bin's deletion vector file. Several bins
   * can be processed per task at the same time.
   */
  def createDeletionVectorMapper[InputT <: Sizing, OutputT](
    sparkSession: SparkSession,
    hadoopConf: Configuration,
    table: Path,
    prefixLength: Int,
    parallelism: Int,
    timeMsMetric: Option[SQLMetric] = None)
  (callbackFn: (DeletionVectorMapperContext, InputT) => OutputT)
  : (Iterator[InputT] => Iterator[OutputT]) = {
    // The Hadoop configuration is broadcast wrapped in SerializableConfiguration, and the table
    // path is passed as a String. This is because the returned function runs on executors. The
    // conf values are read once, here on the driver.
    val broadcastHadoopConf = sparkSession.sparkContext.broadcast(
      new SerializableConfiguration(hadoopConf))
    val tablePathString = DeletionVectorStoreEdge.pathToString(table)
    val packingTargetSize = sparkSession.conf.get(DELETION_VECTOR_PACKING_TARGET_SIZE)
    val serializationFormatString = sparkSession.conf.get(DELETION_VECTORS_SERIALIZATION_FORMAT)

    (rowIterator: Iterator[InputT]) => {
      val dvStore = DeletionVectorStoreEdge.createInstance(broadcastHadoopConf.value.value)
      val tablePath = DeletionVectorStore.stringToPath(tablePathString)
      val tablePathWithFS = dvStore.pathWithFileSystem(tablePath)
      val serializationFormat = RoaringBitmapArrayFormat.withName(serializationFormatString)

      // Takes a bin of inputs and writes their bitmaps to a single file using a single writer.
      // Returns the results in the same order.
      val perBinFunction = (rows: Seq[InputT]) => {
        // Each bin gets its own random prefix, file id and writer, so each bin writes its own
        // file.
        val prefix = Utils.getRandomPrefix(prefixLength)
        val startTimeNs = System.nanoTime()
        val (writer, fileId) = createWriter(dvStore, tablePathWithFS, prefix)
        val ctx = DeletionVectorMapperContext(dvStore, writer, tablePath, fileId, prefix,
          serializationFormat)
        // The writer is closed even if a callback throws. The timing metric below therefore
        // includes the close, but it is not updated on failure.
        val result = SparkUtils.tryWithResource(writer) { _ => rows.map(callbackFn(ctx, _)) }
        timeMsMetric.ifDefined(_ += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs))
        result
      }
      // Apply binning to group multiple small inputs into single bitmap storage file
      // in order to reduce the number of output files.
      val binPackedRowIterator =
        new BitmapFilter.BinPackingIterator(rowIterator, packingTargetSize)

      // With parallelism 1 or less, bins are written one after another on the task thread. Both
      // paths keep bin order and the row order within a bin.
      if (parallelism > 1) {
        new ParallelWriteIterator(
          binPackedRowIterator, parallelism, perBinFunction).flatten
      } else {
        binPackedRowIterator.flatMap(perBinFunction)
      }
    }
  }

  def createMapperToStoreDeletionVectors(
    sparkSession: SparkSession,
    hadoopConf: Configuration,
    table: Path,
    prefixLength: Int,
    secondaryRowIndexSetSource: RowIndexSetBuilder.RowIndexSetSource.Type,
    tertiaryRowIndexSetSource: RowIndexSetBuilder.RowIndexSetSource.Type,
    writeTimeMsMetric: Option[SQLMetric] = None)
  : (Iterator[RowIndexSetData] => Iterator[RowIndexSetResult]) = {
    createDeletionVectorMapper[RowIndexSetData, RowIndexSetResult](
      sparkSession,
      hadoopConf,
      table,
      prefixLength,
      parallelism = sparkSession.conf.get(DELETION_VECTORS_WRITE_PARALLELISM),
      writeTimeMsMetric)({ (ctx, row) =>
      storeBitmapsAndGenerateResult(
        ctx.dvStore,
        ctx.writer,
        ctx.tablePath,
        ctx.fileId,
        ctx.prefix,
        row,
        secondaryRowIndexSetSource,
        tertiaryRowIndexSetSource,
        ctx.serializationFormat)
    })
  }
}
