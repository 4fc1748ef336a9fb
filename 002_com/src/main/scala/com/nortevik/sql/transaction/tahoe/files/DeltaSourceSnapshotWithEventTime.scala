package com.nortevik.sql.transaction.tahoe.files

import java.sql.Timestamp
import java.util.UUID

import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader._
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSource

import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import com.nortevik.sql.transaction.tahoe.implicits._
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{EventTimeWatermark, Filter, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.streaming.StreamingExecutionRelation
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DatasetEdge => Dataset}
import com.nortevik.unity.AllowReusingSAMForPathAccess

/**
 * Provides the files of an initial snapshot for `DeltaSource` together with event time
 * information, so the snapshot can be split into batches by event time quantiles and each
 * batch can be read by filtering on an event time range.
 */
class DeltaSourceSnapshotWithEventTime(
    val spark: SparkSession,
    val deltaLog: DeltaLog,
    val snapshot: Snapshot,
    val eventTimeWatermark: EventTimeWatermark,
    val cdcEnabled: Boolean,
    val filters: Seq[Expression]) extends DeltaLogging with PredicateHelper {

  private lazy val partitionFilters: Seq[Expression] = {
    val partitionCols = snapshot.metadata.partitionColumns
    filters.filter(DeltaTableUtils.isPredicatePartitionColumnsOnly(_, partitionCols, spark))
  }

  /**
   * All matching file actions are collected to the driver once, on first use.
   */
  private lazy val filteredFiles: Array[AddFile] = {
    DeltaLog.filterFileList(
      snapshot.metadata.partitionSchema,
      snapshot.allFiles.toDF(), partitionFilters)
      .as[AddFile]
      .collect()
  }

  private lazy val numFiles: Int = filteredFiles.length

  private lazy val numBytes: Long = filteredFiles.map(_.size).sum

  private val eventTimeColumnName = eventTimeWatermark.eventTime.name

  /**
   * The random suffix keeps this internal column from clashing with a user column;
   * filterDataWithEventTime drops it again before returning rows.
   */
  private val eventTimeUnixMillisColumnName = s"internal_event_time_unix_ms_${UUID.randomUUID()}"

  private lazy val snapshotStreamingDf: DataFrame =
    createStreamingSnapshotDfWithEventTimeColumn(cdcEnabled)

  private lazy val snapshotBatchDf: DataFrame =
    createBatchSnapshotDfWithEventTimeColumn()

  /**
   * Runs a count job once, on first use.
   */
  private lazy val totalRowCount = snapshotBatchDf.count()

  /**
   * Evaluated at construction, so building this object throws unless the watermark plan contains
   * exactly one DeltaSource relation.
   */
  private val deltaSourceRelation: StreamingExecutionRelation = {
    val relations = eventTimeWatermark.collect {
      case s: StreamingExecutionRelation if s.source.isInstanceOf[DeltaSource] => s
    }
    if (relations.length != 1) {
      throw DeltaErrors.watermarkWithMultipleDeltaSourceError
    }
    relations(0)
  }

  /**
   * Whether the event time is an actual column of `DeltaSource` or we need to derive it from
   * other columns.
   */
  private val isEventTimeSourceColumn =
    deltaSourceRelation.outputSet.contains(eventTimeWatermark.eventTime)

  /**
   * Create the batch `DataFrame` for the snapshot and add an internal event time unix millis
   * column used in processing snapshots.
   */
  private[tahoe] def createBatchSnapshotDfWithEventTimeColumn(): DataFrame =
    CheckPermissions.trusted {
      val snapshotDf = deltaLog.createDataFrame(
        snapshot,
        filteredFiles)
      addUnixEventTimeColumn(snapshotDf)
    }

  private[tahoe] def createStreamingSnapshotDfWithEventTimeColumn(cdcEnabled: Boolean)
    : DataFrame = CheckPermissions.trusted {
    val batchDf = AllowReusingSAMForPathAccess.thisIsUnsafe {
      spark.read.format("delta")
        .option("versionAsOf", snapshot.version)
        .load(deltaLog.dataPath.toString)
    }
    // Marks the batch relation as streaming so the plan built on it is treated as a streaming
    // read.
    val streamingLogicalRelation = batchDf.queryExecution.logical.transform {
      case l: LogicalRelation if !l.isStreaming => l.copy(isStreaming = true)
    }
    var streamingDf = Dataset.ofRows(spark, streamingLogicalRelation)

    if (cdcEnabled) {
      val version = snapshot.version
      // The commit timestamp of the snapshot version, or null when no timestamp is found for it.
      val commitTimestamp = getTimestampsByVersion(deltaLog, version, version, spark)
        .get(version).orNull
      streamingDf = streamingDf
        .withColumn(CDC_TYPE_COLUMN_NAME, lit("insert"))
        .withColumn(CDC_COMMIT_VERSION, lit(version))
        .withColumn(CDC_COMMIT_TIMESTAMP, lit(commitTimestamp))

      val cdcColumns = Seq(CDC_TYPE_COLUMN_NAME, CDC_COMMIT_VERSION, CDC_COMMIT_TIMESTAMP)
      cdcColumns.foreach { column =>
        // The values stay the same, but unlike the plain literals the resulting columns are
        // nullable.
        streamingDf = streamingDf.withColumn(column, when(col(column).isNotNull, col(column))
          .otherwise(lit(null)))
      }
    }
    addUnixEventTimeColumn(streamingDf)
  }

  private def addUnixEventTimeColumn(df: DataFrame): DataFrame = {
    // If the watermark's event time column is an actual column in the Delta snapshot, we can use
    // it directly. Otherwise, it is derived from the projections below the watermark.
    val newSnapshotDf = if (isEventTimeSourceColumn) {
      df
    } else {
      buildDataFrameWithDerivedEventTime(df)
    }

    newSnapshotDf.withColumn(eventTimeUnixMillisColumnName,
      expr(s"unix_millis($eventTimeColumnName)"))
  }

  /**
   * Build a [[DataFrame]] on top of `snapshotDf` that also contains the derived event time
   * column. The attributes of the Delta source are mapped to the attributes of `snapshotDf`, so
   * the event time `Expression` of the watermark can be rewritten against the snapshot.
   */
  private def buildDataFrameWithDerivedEventTime(snapshotDf: DataFrame): DataFrame = {
    val watermarkProjectList = collectProjects(eventTimeWatermark.child)
    // Get the project that defines the watermark event time.
    val filteredProjects = watermarkProjectList.filter(_.exprId == eventTimeWatermark.eventTime
      .exprId)
    // Exactly one projected expression must carry the watermark's event time exprId; zero or
    // several matches are rejected.
    if (filteredProjects.size != 1) {
      throw DeltaErrors.buildEventTimeColumnError()
    }
    val eventTimeProject = filteredProjects.head

    val snapshotPlan = snapshotDf.queryExecution.logical
    val snapshotOutput = snapshotPlan.output

    val streamingToSnapshotAttributeMap = {
      // Attributes are paired by position; the require checks that each pair has the same name.
      deltaSourceRelation.output.zip(snapshotOutput).map {
        case (srcExpr, dstExpr) =>
          require(srcExpr.name == dstExpr.name, "The schemas of Delta Source and " +
            "its snapshot dataframe don't match.")
          srcExpr.exprId -> dstExpr
      }.toMap
    }

    val eventTimeSnapshotProject = eventTimeProject.transform {
      // Attributes that do not come from the Delta source stay unchanged, so the check below
      // rejects them as not being in the snapshot output.
      case attr: Attribute => streamingToSnapshotAttributeMap.getOrElse(attr.exprId, attr)
    }
    if (!(eventTimeSnapshotProject.references.forall(snapshotOutput.contains(_)))) {
      throw DeltaErrors.buildEventTimeColumnError()
    }

    // Build the new snapshot [[DataFrame]].
    val newSnapshotProject = snapshotOutput :+
      eventTimeSnapshotProject.asInstanceOf[NamedExpression]
    val newSnapshotPlan = Project(newSnapshotProject, snapshotPlan)
    Dataset.ofRows(spark, newSnapshotPlan)
  }

  /**
   * A simplified helper method to collect [[Project]] `Expression`s defined in the plan and
   * its sub-trees.
   */
  private def collectProjects(plan: LogicalPlan): Seq[NamedExpression] = {
    plan match {
      // Only deterministic projects and filters are looked through, with aliases inlined but names
      // kept. Any other node stops the walk and returns its output unchanged, so an event time
      // defined above such a node is not found.
      case Project(projectList, child) if projectList.forall(_.deterministic) =>
        val childFields = collectProjects(child)
        val aliasMap = getAliasMap(childFields)
        projectList.map(replaceAliasButKeepName(_, aliasMap))

      case filter: Filter if filter.condition.deterministic =>
        collectProjects(filter.child)

      case _ =>
        plan.output
    }
  }

  /**
   * Filter the data using the event time range [start, end).
   */
  private[tahoe] def filterDataWithEventTime(
      startTimeMs: Option[Long],
      endTimeMs: Option[Long]): DataFrame = {
    var filteredDf = snapshotStreamingDf
    // The generated filter looks like:
    //   ((eventTimeColumnName >= ts1) && (eventTimeColumnName < ts2))
    // Using `>=` and `<` together means that ranges which don't overlap never return the same
    // data twice.
    startTimeMs.foreach { ts =>
      // The start is inclusive and the end exclusive, so adjacent ranges share no rows.
      filteredDf = filteredDf.filter(col(eventTimeColumnName) >= msToTimestamp(ts))
    }
    endTimeMs.foreach { ts =>
      filteredDf = filteredDf.filter(col(eventTimeColumnName) < msToTimestamp(ts))
    }

    // Removes the internal column; a derived event time is removed too, so the output keeps the
    // source's columns.
    filteredDf = filteredDf.drop(eventTimeUnixMillisColumnName)
    if (isEventTimeSourceColumn) {
      filteredDf
    } else {
      // The derived event time column was added here, so drop it again.
      filteredDf.drop(eventTimeColumnName)
    }
  }

  private def msToTimestamp(ms: Long): Timestamp =
    // toJavaTimestamp expects microseconds, so 1500 ms becomes 1,500,000.
    DateTimeUtils.toJavaTimestamp(ms * 1000L)

  /**
   * Calculate event time quantiles for the snapshot.
   */
  def calculateQuantiles(
      startEventTimeMillis: Long,
      limits: Option[DeltaSnapshotLimits]): (Array[Long], Double) = {
    val totalNumOfBatches = calculateNumberOfBatches(limits)
    buildEventTimeQuantiles(totalNumOfBatches, startEventTimeMillis)
  }

  /**
   * Build event time quantiles. The result contains the sorted, distinct boundaries of the
   * event time ranges, starting with `startEventTimeMillis`, and the fraction of the snapshot
   * rows that are processed.
   */
  private[tahoe] def buildEventTimeQuantiles(
      totalNumOfBatches: Int,
      startEventTimeMillis: Long): (Array[Long], Double) = {

    logInfo("Start calculating event time quantiles for the initial snapshot. " +
      s"totalNumOfBatches: $totalNumOfBatches")
    val startTimeMs = System.currentTimeMillis()

    // Step 1: get the snapshot data to process, its number of batches and its fraction of rows
    val (snapshotDfToProcess, finalNumOfBatches, remainingFraction) = if (
      startEventTimeMillis > 0) {
      // Only a positive start filters; for 0 or less the whole snapshot is used with fraction 1.0.
      val (remainingDataFrame, fraction) = filterSnapshotDfByEventTime(startEventTimeMillis)
      // With 10 batches and fraction 0.25 this gives 2; a fraction of 0.05 truncates to 0 and is
      // raised to 1.
      val remainingNumOfBatches = math.max((fraction * totalNumOfBatches).toInt, 1)
      (remainingDataFrame, remainingNumOfBatches, fraction)
    } else {
      (snapshotBatchDf, totalNumOfBatches, 1.0)
    }

    // Step 2: calculate the quantiles based on finalNumOfBatches
    // We need (finalNumOfBatches - 1) cut-off points
    val probabilities = (1 to (finalNumOfBatches - 1))
      .map(_.toDouble / finalNumOfBatches)
      .toArray
    // Target relative error of 10% of the share of one batch.
    val relativeError = 0.1 / finalNumOfBatches
    // If only a small fraction of the rows is needed, sample them to speed up the quantiles.
    val sampleRate = totalNumOfBatches * 1000 / totalRowCount.toDouble
    // For example, 10 batches over 100,000 rows gives a rate of 0.1, about 1,000 sampled rows per
    // batch. With zero rows the rate is Infinity, so nothing is sampled.
    val sampleDf = if (sampleRate < 0.5D) snapshotDfToProcess.sample(sampleRate) else snapshotDfToProcess
    // With one batch the probabilities are empty, so only the start boundary remains. With 4
    // batches they are 0.25, 0.5 and 0.75, and the relative error is 0.025.
    val quantiles = sampleDf.stat.approxQuantile(eventTimeUnixMillisColumnName,
      probabilities, relativeError)
      .map(_.toLong)

    // The start becomes the first boundary. Equal quantiles from skewed data collapse, so there
    // can be fewer ranges than requested.
    val distinctQuantiles = (startEventTimeMillis +: quantiles).distinct.sorted
    val timeTakenMs = System.currentTimeMillis() - startTimeMs
    logInfo(s"Finish calculating event time quantiles. timeTakenMs: $timeTakenMs " +
      s"finalNumOfBatches: ${distinctQuantiles.length} totalRowCount: $totalRowCount")
    (distinctQuantiles, remainingFraction)
  }

  /**
   * Filter out the snapshot rows before `startEventTimeMillis` and return the remaining rows
   * together with their fraction of all rows.
   */
  private[tahoe] def filterSnapshotDfByEventTime(startEventTimeMillis: Long): (DataFrame, Double) = {
    val afterStartTimeDf = snapshotBatchDf
      .filter(col(eventTimeUnixMillisColumnName) >= startEventTimeMillis)
    val afterStartTimeCount = afterStartTimeDf.count()
    (afterStartTimeDf, afterStartTimeCount.toDouble / math.max(1, totalRowCount))
  }

  /**
   * Calculate how many batches we need to split the snapshot
   */
  private[tahoe] def calculateNumberOfBatches(limits: Option[DeltaSnapshotLimits]): Int = {
    // Without limits the snapshot is one batch.
    if (limits.isEmpty) return 1

    // For example, 25 files with at most 10 per batch gives 3. A limit of 0 or less counts as 1.
    val numByFile = Math.ceil(numFiles.toDouble / math.max(1, limits.get.maxFilesPerBatch))
      .toInt
    val numByByte = Math.ceil(numBytes.toDouble / math.max(1, limits.get.maxBytesPerBatch))
      .toInt
    // Do not return 0 if `filteredFiles` is empty
    math.max(1, math.max(numByFile, numByByte))
  }

  /**
   * Truncates; 7 files at fraction 0.5 gives 3.
   */
  private[tahoe] def getFractionOfNumFilesAndBytes(fraction: Double): (Long, Long) = {
    ((numFiles * fraction).toLong, (numBytes * fraction).toLong)
  }

  def close(unpersistSnapshot: Boolean): Unit = {
    if (unpersistSnapshot) {
      // The snapshot is uncached only when the caller asks for it.
      snapshot.uncache()
    }
  }
}

case class DeltaSnapshotLimits(maxFilesPerBatch: Int, maxBytesPerBatch: Long)
