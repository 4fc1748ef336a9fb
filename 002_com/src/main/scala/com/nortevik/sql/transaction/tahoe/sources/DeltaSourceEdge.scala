package com.nortevik.sql.transaction.tahoe.sources

import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions}
import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.files.{DeltaSnapshotLimits, DeltaSourceSnapshotWithEventTime}
import com.nortevik.sql.transaction.tahoe.storage.ClosableIterator._
import com.nortevik.sql.util.JsonUtils
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.ExpressionEdge.ExpressionEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.EventTimeWatermark
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.SECURE_VIEW_LEAF_EXPRESSION
import org.apache.spark.sql.connector.read.streaming.{AcceptsEventTimeWatermark, ReportsSourceMetrics}
import org.apache.spark.sql.execution.streaming.Offset
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.DataFrame
import org.apache.spark.util.NextIteratorEdge.NextIterator
import org.apache.spark.sql.types.StructTypeEdge._

import java.util.{Map => JMap}
import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * trait for private edge-only functionality of DeltaSource
 */
trait DeltaSourceEdge extends DeltaSourceBase
  with AcceptsEventTimeWatermark
  with ReportsSourceMetrics {
  self: DeltaSource =>

  protected var numFilesInCurrBatch: Long = 0
  protected var numBytesInCurrBatch: Long = 0

  private case class DeltaBacklog(
      numFilesOutstanding: Long,
      numBytesOutstanding: Long,
      numNewListedFiles: Long,
      backlogEndOffset: DeltaSourceOffset)

  private var prevBatchBacklog: Option[DeltaBacklog] = None

  protected var eventTimeWatermark: Option[EventTimeWatermark] = None

  private var initialStateWithEventTime: DeltaSourceSnapshotWithEventTime = null
  private var initialStateVersionWithEventTime: Long = -1L
  private var snapshotQuantiles: Array[Long] = null
  private var snapshotFraction: Double = 1.0

  private val withEventTimeOrderSqlConf =
    spark.conf.get(DeltaSQLConf.DELTA_STREAMING_WITH_EVENT_TIME_ORDER_ENABLED)

  override protected def setEventTimeWatermark(etw: EventTimeWatermark): Unit = {
    // The watermark is set only once, and later calls are ignored with a warning.
    if (eventTimeWatermark.isDefined) {
      logWarning(s"The source's eventTimeWatermark has already been set.")
    } else {
      eventTimeWatermark = Option(etw)
    }
  }

  override protected def createDataFrame(indexedFiles: Iterator[IndexedFile]): DataFrame = {
    var numFilesToProcess = 0L
    var numBytesToProcess = 0L
    val addFilesList = indexedFiles.map { indexedFile =>
      numFilesToProcess += 1
      numBytesToProcess += indexedFile.getFileSize
      indexedFile.getFileAction
    }.collect { case a: AddFile => a }.toArray
    // The counters are set only after toArray has consumed the lazy iterator.
    numFilesInCurrBatch = numFilesToProcess
    numBytesInCurrBatch = numBytesToProcess

    deltaLog.createDataFrame(
      snapshotAtSourceInit, addFilesList, isStreaming = true,
      persistedSchema = persistedSchemaAtSourceInit
    )
  }

  override def metrics(
      latestOffset: java.util.Optional[org.apache.spark.sql.connector.read.streaming.Offset])
    : JMap[String, String] = {
    // Metrics are empty when there is no latest offset or when source metrics are disabled.
    var latestOffsetOption = Option(latestOffset.orElse(null))
    if (latestOffsetOption.nonEmpty &&
      spark.conf.get(DeltaSQLConf.DELTA_STREAMING_SOURCE_METRICS_ENABLED)) {
      val startTime = System.currentTimeMillis()
      val currOffset = DeltaSourceOffset(tableId, latestOffsetOption.get.asInstanceOf[Offset])
      val isSameOffset = prevBatchBacklog.exists(_.backlogEndOffset.compare(currOffset) == 0)
      val currBacklog: DeltaBacklog =
        // If the offset has not moved and no files were read since the last calculation, the
        // cached backlog is still exact and the listing is skipped.
        if (isSameOffset && numFilesInCurrBatch == 0) {
          prevBatchBacklog.get
        } else {
          val isProcessedWithEventTimeOrder = shouldProcessWithEventTimeOrder(
            currOffset.isStartingVersion, Some(currOffset.sourceVersion))
          if (isProcessedWithEventTimeOrder) {
            calculateBacklogWithEventTimeOrder(currOffset)
          } else {
            calculateBacklog(currOffset)
          }
        }
      val totalTime = System.currentTimeMillis() - startTime
      // Don't show it in the metrics result but record it as an event along with the
      // other backlog values when the calculation takes long enough.
      if (totalTime >= spark.conf.get(
          DeltaSQLConf.DELTA_STREAMING_METRICS_CALC_DURATION_REPORT_THRESHOLD)) {
        recordEvent(
          MetricDefinitions.EVENT_TAHOE,
          Map(TagDefinitions.TAG_DELTA_STREAMING_METRIC_CALCULATION_TIME -> totalTime.toString),
          blob = JsonUtils.toJson(Map(
            "numFilesOutstanding" -> currBacklog.numFilesOutstanding,
            "numBytesOutstanding" -> currBacklog.numBytesOutstanding,
            "processedVersion" -> currOffset.reservoirVersion,
            "latestSourceVersion" -> currBacklog.backlogEndOffset.reservoirVersion,
            "tahoeId" -> tableId,
            "numListedFiles" -> currBacklog.numNewListedFiles
          )))
      }
      Map(
        "numFilesOutstanding" -> currBacklog.numFilesOutstanding.toString,
        "numBytesOutstanding" -> currBacklog.numBytesOutstanding.toString
      ).asJava
    } else {
      Map[String, String]().asJava
    }
  }

  private def calculateBacklog(offset: DeltaSourceOffset): DeltaBacklog = {
    // If the cached backlog is up to date, we continue from its end offset. Otherwise, we
    // calculate the backlog from the given offset.
    val (backlogStartOffset, usingCachedBacklog) = prevBatchBacklog
      .filter(_.backlogEndOffset.compare(offset) >= 0)
      .map(b => (b.backlogEndOffset, true))
      .getOrElse((offset, false))

    val columnMappingMode = snapshotAtSourceInit.metadata.columnMappingMode
    // Metadata actions are verified only when column mapping is off.
    val shouldVerifyMetadataAction = columnMappingMode == NoMapping

    val changes = if (options.readChangeFeed) {
      getFileChangesForCDC(
        backlogStartOffset.reservoirVersion,
        backlogStartOffset.index,
        backlogStartOffset.isStartingVersion,
        None,
        None,
        verifyMetadataAction = shouldVerifyMetadataAction
      ).flatMap(_._2).toClosable
    } else {
      getFileChanges(
        fromVersion = backlogStartOffset.reservoirVersion,
        fromIndex = backlogStartOffset.index,
        isStartingVersion = backlogStartOffset.isStartingVersion,
        verifyMetadataAction = shouldVerifyMetadataAction,
        skipIndexedFile = true)
    }

    try {
      val currBatchBacklog = calculateBacklogFromChanges(backlogStartOffset, changes)
      // The cached path is incremental: it takes the previous outstanding totals, subtracts what
      // the current batch consumed, and adds the changes found after the cached end offset. For
      // example, 10 files were outstanding, the batch read 3, and 2 new files were listed, so 10 -
      // 3 + 2 = 9.
      val (totalFilesOutstanding, totalBytesOutstanding) = if (usingCachedBacklog) {
        (prevBatchBacklog.get.numFilesOutstanding - numFilesInCurrBatch +
          currBatchBacklog.numFilesOutstanding,
          prevBatchBacklog.get.numBytesOutstanding - numBytesInCurrBatch +
          currBatchBacklog.numBytesOutstanding)
      } else {
        (currBatchBacklog.numFilesOutstanding, currBatchBacklog.numBytesOutstanding)
      }
      // The batch counters are cleared once they have been subtracted. Otherwise a later call that
      // reuses this cache would subtract the same batch a second time.
      numFilesInCurrBatch = 0L
      numBytesInCurrBatch = 0L
      val totalBacklog = DeltaBacklog(totalFilesOutstanding, totalBytesOutstanding,
        currBatchBacklog.numNewListedFiles, backlogEndOffset =
          currBatchBacklog.backlogEndOffset.copy(isStartingVersion = false))
      prevBatchBacklog = Some(totalBacklog)
      totalBacklog
    } finally {
      changes.close()
    }
  }

  /**
   * A helper function that computes the backlog with event time order within the offset.
   * The snapshot backlog is the part of the initial snapshot that is estimated as not yet
   * processed at the current offset's event time.
   * Additionally adds the total number of delta changes and bytes that are in versions later than
   * the offset version.
   *
   * @param offset Current read offset.
   * @return The total metrics of the backlog.
   */
  private def calculateBacklogWithEventTimeOrder(offset: DeltaSourceOffset): DeltaBacklog = {
    // Get metrics for the delta changes that are in a later version than the current offset
    val nextVersionOffset = DeltaSourceOffset(
      DeltaSourceOffset.VERSION_1,
      tableId,
      reservoirVersion = offset.reservoirVersion + 1,
      index = -1L,
      isStartingVersion = false,
      eventTimeMillis = None)
    // This call also refreshes prevBatchBacklog and clears the batch counters as a side effect.
    // Index -1 makes it count the whole next version.
    val backlogSinceNextVersion = calculateBacklog(nextVersionOffset)

    // Get snapshot backlog.
    val (snapshotFilesInBacklog, snapshotBytesInBacklog) =
      // This requires an event time on the offset. Offsets produced in event time order carry one
      // until the snapshot is finished.
      getSnapshotMetricsWithEventTimeOrder(offset.eventTimeMillis.get)
    DeltaBacklog(
      numFilesOutstanding =
        snapshotFilesInBacklog + backlogSinceNextVersion.numFilesOutstanding,
      numBytesOutstanding =
        snapshotBytesInBacklog + backlogSinceNextVersion.numBytesOutstanding,
      numNewListedFiles = backlogSinceNextVersion.numNewListedFiles,
      backlogEndOffset = backlogSinceNextVersion.backlogEndOffset
    )
  }

  private def calculateBacklogFromChanges(
      backlogStartOffset: DeltaSourceOffset,
      changes: Iterator[IndexedFile]): DeltaBacklog = {
    var numOutstandingFiles: Long = 0
    var numOutstandingBytes: Long = 0
    var backlogEndOffset = backlogStartOffset
    changes.foreach { indexFile: IndexedFile =>
      val action = indexFile.getFileAction
      // Entries with null actions, or whose path matches the exclude regex, are neither counted
      // nor used to advance the end offset.
      if (action != null && excludeRegex.forall(
          _.findFirstIn(action.path).isEmpty)) {
        backlogEndOffset =
          DeltaSourceOffset(
            backlogStartOffset.sourceVersion,
            tableId,
            reservoirVersion = indexFile.version,
            index = indexFile.index,
            isStartingVersion = false)
        numOutstandingFiles += 1L
        numOutstandingBytes += indexFile.getFileSize
      }
    }
    // When calculating the new delta commits after the snapshot, the number of
    // files is the same as the number of listed files.
    DeltaBacklog(
      numOutstandingFiles, numOutstandingBytes, numOutstandingFiles, backlogEndOffset)
  }

  /**
   * A helper function that computes the remaining snapshot files and bytes that haven't been
   * processed for event time order processing.
   *
   * If the quantiles of the initial snapshot have been computed, the remaining fraction is
   * estimated from the position of the event time in [[snapshotQuantiles]], scaled by
   * [[snapshotFraction]], which is set in [[getOffsetWithEventTimeOrderHelper]].
   *
   * Otherwise the remaining fraction is obtained by filtering the initial snapshot by the
   * event time.
   *
   * @param eventTimeMillis Current processed offset's event time.
   *
   * @return Remaining snapshot files and bytes.
   */
  private def getSnapshotMetricsWithEventTimeOrder(eventTimeMillis: Long): (Long, Long) = {
    // The quantiles stay null until an offset has been computed in event time order, or after a
    // reset. Until then the snapshot is filtered directly.
    val remainingFraction = if (snapshotQuantiles == null) {
      // If snapshotQuantiles has not been initiated, calculate the remaining fraction by
      // filtering the initial snapshot.
      initialStateWithEventTime.filterSnapshotDfByEventTime(eventTimeMillis)._2
    } else {
      // If snapshot quantiles already exist, we estimate the remaining data to be processed by
      // using index of eventTimeMillis in the quantiles.
      val eventTimeIndex = getEventTimeIndexFromQuantiles(eventTimeMillis)

      (snapshotQuantiles.length - eventTimeIndex).toDouble / snapshotQuantiles.length *
        snapshotFraction
    }
    initialStateWithEventTime.getFractionOfNumFilesAndBytes(remainingFraction)
  }

  /**
   * Returns the index of the given event time in [[snapshotQuantiles]].
   */
  private def getEventTimeIndexFromQuantiles(eventTimeMillis: Long) = {
    val eventTimeIndex = snapshotQuantiles.indexOf(eventTimeMillis)
    if (eventTimeIndex == -1) {
      // This should not occur because quantiles are computed using the event times from snapshot.
      throw new IllegalStateException(s"Cannot find eventTimeMillis $eventTimeMillis" +
        s" from quantiles $snapshotQuantiles")
    }
    eventTimeIndex
  }

  /**
   * Given the `version` of the starting version of the stream, return the offset to start reading
   * from.
   */
  override protected def getStartingOffsetFromSpecificDeltaVersion(
      fromVersion: Long,
      isStartingVersion: Boolean,
      limits: Option[AdmissionLimits]): Option[Offset] = {
    if (shouldProcessWithEventTimeOrder(isStartingVersion)) {
      // If Delta source streaming is configured with EventTimeOrder,
      // get the starting offset when starting the stream with snapshot
      getStartingOffsetWithEventTimeOrder(fromVersion, limits)
    } else {
      super.getStartingOffsetFromSpecificDeltaVersion(fromVersion, isStartingVersion, limits)
    }
  }

  /**
   * Return the starting offset with event time order when starting the stream from a given
   * version.
   */
  private def getStartingOffsetWithEventTimeOrder(
      version: Long,
      limits: Option[AdmissionLimits]): Option[Offset] = {
    getOffsetWithEventTimeOrderHelper(version,
      previousOffset = None, limits)
  }

  override protected def getNextOffsetFromPreviousOffset(
      previousOffset: DeltaSourceOffset,
      limits: Option[AdmissionLimits]): Option[Offset] = {
    if (shouldProcessWithEventTimeOrder(previousOffset.isStartingVersion,
      Some(previousOffset.sourceVersion))) {
      getNextOffsetWithEventTimeOrder(previousOffset, limits)
    } else {
      super.getNextOffsetFromPreviousOffset(previousOffset, limits)
    }
  }

  /**
   * Return the next offset when previous offset exists with event time order.
   */
  private def getNextOffsetWithEventTimeOrder(
      previousOffset: DeltaSourceOffset,
      limits: Option[AdmissionLimits]): Option[Offset] = {
    getOffsetWithEventTimeOrderHelper(previousOffset.reservoirVersion,
      Some(previousOffset), limits)
  }

  /**
   * A helper function that computes the new batch's end offset for event time order processing.
   * The event time moves one index forward in the quantiles of the initial snapshot. Without a
   * previous offset, the index before the move is 0.
   * If the previous event time is already the last index in the quantiles, the new offset points
   * to the next version without an event time.
   *
   * @param version         The version to read
   * @param previousOffset  The previous streaming offset.
   * @param limits          Optional parameter for the number of files and bytes per batch
   * @return                Next offset.
   */
  private def getOffsetWithEventTimeOrderHelper(
      version: Long,
      previousOffset: Option[DeltaSourceOffset],
      limits: Option[AdmissionLimits]): Option[DeltaSourceOffset] = {
    if (initialStateWithEventTime == null) {
      // Initialize initialStateWithEventTime if not inited yet
      initSnapshotWithEventTime(version)
    }

    if (snapshotQuantiles == null) {
      // Quantiles are computed once, starting at the previous offset's event time, or at 0 for a
      // fresh start. They are reused until they are reset to null.
      val startEventTimeMillis = if (previousOffset.isDefined) {
        previousOffset.get.eventTimeMillis.getOrElse(0L)
      } else {
        0L
      }
      val quantilesAndRemainingFraction =
        initialStateWithEventTime.calculateQuantiles(startEventTimeMillis,
          toDeltaSnapshotLimits(limits))
      snapshotQuantiles = quantilesAndRemainingFraction._1
      snapshotFraction = quantilesAndRemainingFraction._2
    }
    val previousEventTimeIndex = if (previousOffset.isDefined) {
      // A previous offset without an event time is looked up as 0. That 0 must be present in the
      // quantiles, otherwise getEventTimeIndexFromQuantiles throws.
      getEventTimeIndexFromQuantiles(previousOffset.get.eventTimeMillis.getOrElse(0L))
    } else 0
    // Once the previous offset sits on the last quantile, the snapshot is finished. The next
    // offset is a version 1 offset at the following table version with no event time.
    if (snapshotQuantiles.length == previousEventTimeIndex + 1) {
      // If previous offset is at the last element of quantiles, move to next version
      // New files would not be in initial snapshot here, so do not specify event time
      Some(DeltaSourceOffset(
        DeltaSourceOffset.VERSION_1,
        tableId,
        reservoirVersion = version + 1,
        index = -1L,
        isStartingVersion = false
      ))
    } else {
      Some(DeltaSourceOffset(
        DeltaSourceOffset.VERSION_2,
        tableId,
        reservoirVersion = version,
        index = -1L,
        isStartingVersion = true,
        eventTimeMillis = Some(snapshotQuantiles(previousEventTimeIndex + 1))
      ))
    }
  }

  override protected def createDataFrameBetweenOffsets(
      startVersion: Long,
      startIndex: Long,
      isStartingVersion: Boolean,
      startSourceVersion: Option[Long],
      startOffsetOption: Option[Offset],
      endOffset: DeltaSourceOffset): DataFrame = {
    CheckPermissions.trusted {
      if (shouldProcessWithEventTimeOrder(isStartingVersion, startSourceVersion)) {
        // Without a start offset, reading begins from event time 0.
        val startEventTimeMillis = if (startOffsetOption.isEmpty) {
          0L
        } else {
          DeltaSourceOffset(tableId, startOffsetOption.get).eventTimeMillis.getOrElse(0L)
        }
        createDataFrameWithEventTimeOrder(startVersion, startEventTimeMillis, endOffset)
      } else {
        super.createDataFrameBetweenOffsets(startVersion, startIndex, isStartingVersion,
          startSourceVersion, startOffsetOption, endOffset)
      }
    }
  }

  /**
   * Return the DataFrame between start and end offset for event time order processing.
   */
  private def createDataFrameWithEventTimeOrder(
      startVersion: Long,
      startEventTimeMillis: Long,
      endOffset: DeltaSourceOffset): DataFrame = {
    if (initialStateWithEventTime == null) {
      initSnapshotWithEventTime(startVersion)
    }

    // When the end offset is in a later version, the snapshot has no upper event time bound, so
    // the rest of it is read.
    val endEventTimeMillis = if (endOffset.reservoirVersion > startVersion) {
      Option.empty
    } else {
      endOffset.eventTimeMillis
    }

    initialStateWithEventTime.filterDataWithEventTime(Some(startEventTimeMillis),
      endEventTimeMillis)
  }

  /**
   * Initialize DeltaSourceSnapshotWithEventTime
   */
  private def initSnapshotWithEventTime(version: Long): Unit = {
    val snapshot = getSnapshotFromDeltaLog(version)
    initialStateWithEventTime =
      new DeltaSourceSnapshotWithEventTime(
        spark,
        deltaLog,
        snapshot,
        eventTimeWatermark.get,
        options.readChangeFeed,
        filters)
    initialStateVersionWithEventTime = version
  }

  /**
   * Cleanup the resources related to processing snapshot.
   */
  override protected def cleanUpSnapshotResources(): Unit = {
    super.cleanUpSnapshotResources()
    if (initialStateWithEventTime != null) {
      initialStateWithEventTime.close(unpersistSnapshot =
        initialStateVersionWithEventTime < snapshotAtSourceInit.version)
      initialStateWithEventTime = null
      snapshotQuantiles = null
    }
  }

  /** Convert AdmissionLimits to DeltaSnapshotLimits */
  private def toDeltaSnapshotLimits(limits: Option[AdmissionLimits]) =
    limits match {
      case Some(value) => Option(DeltaSnapshotLimits(value.filesToTake, value.bytesToTake))
      case None => None
    }

  /**
   * Check if we should initialize the Delta source in EventTime processing order.
   */
  private def shouldProcessWithEventTimeOrder(
      isStartingVersion: Boolean,
      sourceVersion: Option[Long] = None): Boolean = {
    // EventTime ordering of Delta source only works when:
    // - An event time watermark is defined in the query
    // - Processing initial snapshot data

    if (eventTimeWatermark.isEmpty || !isStartingVersion) {
      // Event time order applies only while the initial snapshot is being read, and only with a
      // watermark.
      return false
    }

    val withEventTimeConfigForExecution = getWithEventTimeOrderConfigValue()

    // Without a recorded source version, the configuration decides.
    if (sourceVersion.isEmpty) {
      return withEventTimeConfigForExecution
    }

    // The recorded source version tells whether the stream was processed with event time order.
    val withEventTimeConfigInMetadata = sourceVersion.get == DeltaSourceOffset.VERSION_2

    if (withEventTimeConfigInMetadata == withEventTimeConfigForExecution) {
      return withEventTimeConfigForExecution
    }

    // A mismatch between the recorded order and the current setting is tolerated only when no
    // option or SQL conf was set explicitly. In that case the recorded order wins. An explicit
    // change fails the restart.
    if (isWithEventTimeOrderDefaultValue()) {
      // With a default configuration value, the recorded processing order is kept.
      if (withEventTimeConfigInMetadata) {
        logWarning(s"Ignoring default config value for 'withEventTimeOrder'. Continuing the " +
          s"stream with event time order enabled.")
        true
      } else {
        logWarning(s"Ignoring default config value for 'withEventTimeOrder'. Continuing the " +
          s"stream with event time order disabled.")
        false
      }
    } else {
      // Disallow changes to 'withEventTimeOrder' during stream query restart
      if (withEventTimeConfigInMetadata) {
        throw DeltaErrors.restartWithEventTimeOrderDisabledError()
      } else {
        throw DeltaErrors.restartWithEventTimeOrderEnabledError()
      }
    }
  }

  /**
   * Get value of `withEventTimeOrder` configuration based on
   * DeltaOptions and DeltaSQLConf.
   */
  private def getWithEventTimeOrderConfigValue(): Boolean = {
    // The reader option takes precedence over the SQL conf, and the SQL conf takes precedence over
    // the built-in default.
    options.withEventTimeOrder.getOrElse {
      withEventTimeOrderSqlConf.getOrElse(
        DeltaOptions.WITH_EVENT_TIME_ORDER_OPTION_DEFAULT)
    }
  }

  /**
   * Check if configuration value for 'withEventTimeOrder' is set to a default value.
   */
  private def isWithEventTimeOrderDefaultValue(): Boolean = {
    options.withEventTimeOrder.isEmpty && withEventTimeOrderSqlConf.isEmpty
  }

  override protected def initLastOffsetForTriggerAvailableNow(): Unit = {
    super.initLastOffsetForTriggerAvailableNow()

    // reset the snapshot related variables for event time order processing
    if (initialStateWithEventTime != null) {
      // Only the quantiles are reset, so they are recomputed on the next offset request. The
      // initial snapshot itself is kept.
      snapshotQuantiles = null
      snapshotFraction = 1.0
    }
  }

  class PartitionFilterPushdownIterator(underlying: Iterator[IndexedFile], filter: Expression)
    extends NextIterator[IndexedFile] {

    /**
     * After one failed evaluation, every remaining file is passed through unfiltered for the rest
     * of this iterator.
     */
    private var hitAnError = false

    private def evaluateFile(partitionValues: Map[String, String], i: IndexedFile): Option[IndexedFile] = {
      evaluatePartitionFilter(partitionValues, filter) match {
        case Some(true) => Some(i)
        case Some(false) => None
        case None =>
          // A file whose filter result cannot be determined is kept, never dropped.
          hitAnError = true
          Some(i)
      }
    }

    override protected def getNext(): IndexedFile = {
      var nextElement: Option[IndexedFile] = None
      while (nextElement.isEmpty && underlying.hasNext) {
        val file = underlying.next()
        nextElement = if (!hitAnError) {
          file match {
            case i: IndexedFile if i != null && i.add != null => evaluateFile(i.add.partitionValues, i)
            case i: IndexedFile if i != null && i.remove != null => evaluateFile(i.remove.partitionValues, i)
            case i: IndexedFile if i != null && i.cdc != null => evaluateFile(i.cdc.partitionValues, i)
            // Entries with no add, remove or cdc action are passed through unfiltered.
            case default => Some(default)
          }
        } else Some(file)
      }
      nextElement match {
        case Some(value) => value
        case None =>
          // Per the NextIterator contract, setting finished ends iteration, and the returned null
          // is not emitted.
          finished = true
          null
      }
    }

    /** Evaluates [[filter]] on the partition values; None if they can't be evaluated. */
    private def evaluatePartitionFilter(
                                         partitionValues: Map[String, String],
                                         filter: Expression): Option[Boolean] = {
      try {
        getPartitionValuesRow(partitionValues).map { row =>
          // A null filter result counts as false, so the file is dropped.
          Option(filter.eval(row)).exists(_.asInstanceOf[Boolean])
        }
      } catch {
        case NonFatal(e) =>
          recordDeltaEvent(
            deltaLog,
            "delta.errors.streaming.partitionFilter",
            data = Map("exception" -> e.getMessage)
          )
          logWarning("Got error when pushing down partition filtering.", e)
          None
      }
    }

    // Build a row of typed partition values; None if a partition column is missing.
    private def getPartitionValuesRow(partitionValues: Map[String, String]): Option[InternalRow] = {
      val timeZone = spark.sessionState.conf.sessionLocalTimeZone

      // The row is built in partition schema field order. This matches the ordinals that the
      // filter was bound to below.
      val partitionRowValues = partitionSchemaForFilterPushDown.map { p =>
        val colName = DeltaColumnMapping.getPhysicalName(p)
        val value = partitionValues.get(colName)
        // This return exits getPartitionValuesRow itself, not just the lambda. A missing partition
        // column therefore yields None, which keeps the file and stops further filtering.
        if (value.isEmpty) return None
        // Partition values are stored as strings and cast to the column type using the session
        // time zone.
        Cast(Literal(value.get), p.dataType, Option(timeZone), false).eval()
      }.toArray

      Option(new GenericInternalRow(partitionRowValues))
    }

    override protected def close(): Unit = Unit
  }

  private lazy val partitionSchemaForFilterPushDown: StructType = snapshotAtSourceInit.metadata.partitionSchema

  /*
   * Partition filter built from the source's filters that only reference partition columns,
   * if partition pushdown is enabled.
   */
  private lazy val partitionFiltersOpt: Option[Expression] = {
    if (!spark.sessionState.conf.getConf(
      DeltaSQLConf.DELTA_STREAMING_PARTITION_PUSHDOWN_ENABLED)) {
      None
    } else {
      val partitionCols = partitionSchemaForFilterPushDown.fieldNames
      // Filters containing secure view leaf expressions are never pushed down.
      val (part, data) = filters.filterNot(_.containsPattern(SECURE_VIEW_LEAF_EXPRESSION))
        .partition(expr => DeltaTableUtils.isPredicatePartitionColumnsOnly(expr, partitionCols, spark)
        )
      logInfo(s"Classified filters: partition: $part, data: $data for DeltaSource")
      if (part.nonEmpty) {
        val partAttributes = partitionSchemaForFilterPushDown.toAttributes
        val resolver = spark.sessionState.analyzer.resolver

        // substitute partition attribute references in partition filters
        val filter =
          // The references are unresolved and then re-resolved against the partition attributes
          // with the session resolver, so name matching follows its case sensitivity.
          part.map(_.unresolve())
            .reduce(And)
            .transformUp({
              case attr: UnresolvedAttribute =>
                partAttributes.find(p => resolver(p.name, attr.name)).get
            })

        // bind the references to the partition attributes
        val bound: Expression = org.apache.spark.sql.catalyst.expressions.BindReferences
          .bindReference(filter, org.apache.spark.sql.catalyst.expressions.AttributeSeq(partAttributes))
        // The bound ordinals refer to positions in partitionSchemaForFilterPushDown.
        Option(bound)
      } else {
        None
      }
    }
  }

  protected def applyPartitionFilter(iter: Iterator[IndexedFile]): Iterator[IndexedFile] = {
    partitionFiltersOpt.map(originalFilter => {
      // Each iterator evaluates its own copy of the shared, lazily built filter.
      val filter = originalFilter.clone()
      new PartitionFilterPushdownIterator(iter, filter)
    }).getOrElse(iter)
  }
}
