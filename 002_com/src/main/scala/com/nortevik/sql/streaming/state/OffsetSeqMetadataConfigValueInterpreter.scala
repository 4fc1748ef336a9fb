package com.nortevik.sql.streaming.state

import java.util.Locale

import scala.util.Try

import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksSQLConf.BYPASS_CORRECTNESS_CHECK_ON_DETERMINING_AUTO_SHUFFLE_PARTITIONS
import com.nortevik.sql.streaming.{StreamingConfigsUtil, StructuredStreamingIdAwareLogging}
import com.nortevik.sql.streaming.state.OffsetSeqMetadataConfigValueInterpreter.{CannotDetermineShufflePartitionsFromCheckpointException, EmptyStatePartitionException}
import org.apache.hadoop.fs.{Path, PathFilter}

import org.apache.spark.SparkException
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.streaming._
import org.apache.spark.sql.internal.SQLConf

object OffsetSeqMetadataConfigValueInterpreter {
  val ERROR_MESSAGE =
    "Cannot determine the number of shuffle partitions from checkpoint. " +
    "This is required to restart the streaming query with setting shuffle partitions to 'auto'. " +
    "Please contact Databricks support."

  class CannotDetermineShufflePartitionsFromCheckpointException(cause: Throwable)
    extends SparkException(ERROR_MESSAGE, cause)

  class EmptyStatePartitionException(errorMsg: String)
    extends SparkException(errorMsg)
}

class OffsetSeqMetadataConfigValueInterpreter(
    session: SparkSession,
    resolvedCheckpointRoot: String,
    logicalPlan: LogicalPlan) extends StructuredStreamingIdAwareLogging {

  /**
   * This is lazy because the plan is only scanned when the state partitions turn out to be empty.
   */
  private lazy val isStateful: Boolean = {
    logicalPlan.collect {
      case a: Aggregate if a.isStreaming => a
      case d: Distinct if d.isStreaming => d
      case f: FlatMapGroupsWithState if f.isStreaming => f
      case f: FlatMapGroupsInPandasWithState if f.isStreaming => f
      case d: Deduplicate if d.isStreaming => d
      case g: GlobalLimit if g.isStreaming => g
      // Only a join of two streaming sides keeps state, so stream-static joins are not counted.
      case j: Join if j.left.isStreaming && j.right.isStreaming => j
    }.nonEmpty
  }

  private val retainAutoShufflePartitionInCheckpoint: Boolean = session.conf.get(
    DatabricksSQLConf.RETAIN_AUTO_SHUFFLE_PARTITION_IN_CHECKPOINT)
  private val bypassCorrectnessCheck: Boolean = session.conf.get(
    BYPASS_CORRECTNESS_CHECK_ON_DETERMINING_AUTO_SHUFFLE_PARTITIONS)

  def interpretConfigValue(confKey: String, valueInMetadata: String): String = {
    // Only the shuffle partitions key is rewritten, and only when the checkpoint does not retain
    // "auto". Every other value is returned as stored.
    if (confKey == SQLConf.SHUFFLE_PARTITIONS.key && !retainAutoShufflePartitionInCheckpoint) {
      valueInMetadata.toUpperCase(Locale.ROOT) match {
        case "AUTO" =>
          getNumPartitionsInStatefulOperatorFromDFS(
            resolvedCheckpointRoot, session) match {
            case Some(value) => value.toString
            // When there is no state directory, the value resolves as a fresh "auto" setting
            // would.
            case _ => StreamingConfigsUtil.getShufflePartitionsAsInt("auto").toString
          }

        case _ => valueInMetadata
      }
    } else {
      valueInMetadata
    }
  }

  private def getNumPartitionsInStatefulOperatorFromDFS(
      checkpointLocation: String,
      sparkSession: SparkSession): Option[Int] = {
    val hadoopConf = sparkSession.sessionState.newHadoopConf()
    val stateRootPath = new Path(checkpointLocation, "state")
    val fm = CheckpointFileManager.create(stateRootPath, hadoopConf)
    // check first: if the state doesn't exist, just return empty

    if (!fm.exists(stateRootPath)) {
      None
    } else {
      try {
        determineShufflePartitions(fm, checkpointLocation, stateRootPath, sparkSession)
      } catch {
        // Empty state is fatal only for stateful plans. A stateless query falls back to the
        // default "auto" value.
        case e @ (_: EmptyStatePartitionException) =>
          if (isStateful) {
            // A stateful query is expected to have state partitions, so log the checkpoint
            // layout and report the error.
            loggingStateCheckpoint(fm, stateRootPath)
            throw new CannotDetermineShufflePartitionsFromCheckpointException(e)
          } else {
            // OK to not fail the query here since the checkpoint is for stateless query.
            None
          }

        // AssertionErrors raised here, such as the missing commit or broken continuity, also reach
        // the caller wrapped.
        case e: Throwable =>
          loggingStateCheckpoint(fm, stateRootPath)
          throw new CannotDetermineShufflePartitionsFromCheckpointException(e)
      }
    }
  }

  private def loggingStateCheckpoint(fm: CheckpointFileManager, stateRootPath: Path): Unit = {
    val stateDirectories = fm
      .list(stateRootPath)
      .filter(_.isDirectory)
    logInfo(s"State checkpoint directory [$stateRootPath] has the following stateful " +
      s"operator checkpoint directories: [${stateDirectories.map(fs => "/" +
        fs.getPath.getName).mkString(", ")}]")
    // Only the first operator and its first partition are listed, which keeps the number of list
    // calls small.
    stateDirectories.headOption.foreach { statefulOperatorCheckpointDir =>
      val partitionDir = fm.list(statefulOperatorCheckpointDir.getPath).filter(_.isDirectory)
      logInfo(s"One of stateful operator checkpoint directories " +
        s"[${statefulOperatorCheckpointDir.getPath.toString}] has the following partition " +
        s"directories: [${partitionDir.map(part => "/" + part.getPath.getName).mkString(", ")}]")
      partitionDir.headOption.foreach { partition =>
        val versionFiles = fm.list(partition.getPath)
        logInfo(s"Partition directory [${partition.getPath.toString}] has the following " +
          s"version files: [${versionFiles.map(_.getPath.getName).mkString(", ")}]")
      }
    }
  }

  /**
   * Determine the shuffle partition number from checkpoint's state dir and metadata log,
   * which has a few assumptions to simplify the "List" hdfs operation count:
   * We assume partition to have at least one delta file or snapshot file,
   * so skipping the _metadata, such empty folder, we only need two list operations:
   * 1. List of all numeric partitions id under the first operator directory.
   * 2. List of all delta snapshot files under a partition, i.e., /partition1/1.delta, /2.snapshot.
   * Then we try to recover the full version list even if different partition has different
   * version checkpointed.
   *
   * Also, it assumes the partitions in checkpoint forms a continuous range starting at 0,
   * e.g. 0,1,2,3,4. Otherwise the validation fails.
   *
   * This method may throw [[EmptyStatePartitionException]] during searching for available
   * partitions - state could be empty, so the query can't deduce the number of partition(s) in
   * state.
   */
  private def determineShufflePartitions(
      fm: CheckpointFileManager,
      checkpointLocation: String,
      stateRootPath: Path,
      sparkSession: SparkSession): Option[Int] = {
    // filter the folder for partition shall only consider partitionId as name
    val numericDirectories = new PathFilter() {
      override def accept(path: Path): Boolean =
        // The Try guards non-numeric names such as _metadata, and the second check drops names
        // like "-1" that parse but are not partition ids.
        Try(path.getName.toInt).isSuccess && path.getName.toInt >= 0
    }

    // Dropping a trailing slash avoids a doubled separator in the commits path.
    val commitsLocation = s"${checkpointLocation.stripSuffix("/")}/commits"
    val commitLog = new CommitLog(sparkSession, commitsLocation)
    val latestBatchId = commitLog.getLatestBatchId()

    // A state directory without any committed batch gives no version to check partitions against.
    if (latestBatchId.isEmpty) {
      // At least one batch is expected to be committed, so the latest batch ID must exist.
      throw new AssertionError("Cannot determine the right number of shuffle partitions from the " +
        "checkpoint. It should have completed at least one batch.")
    }
    val latestCommittedBatchId = latestBatchId.get

    // Only operator 0 is listed, on the assumption that every stateful operator uses the same
    // partition count.
    var partitionsExistedInCheckpoint = fm
      .list(new Path(stateRootPath, "0"), numericDirectories)

    val partIdToVersions = partitionsExistedInCheckpoint.map { part =>
      val partNum = part.getPath.getName.toInt
      var files = fm.list(part.getPath)
      if (files.nonEmpty && files.exists(_.isDirectory)) {
        // This is for stream-stream join, we need to look into left-keyToNumValues dir
        // to list the available version of the delta file.
        // for e.g. /3/0/left-keyToNumValues/1.delta
        val storeDirForJoin = files.find(f =>
          f.isDirectory && f.getPath.getName == "left-keyToNumValues")
        if (storeDirForJoin.nonEmpty) {
          files = fm.list(storeDirForJoin.get.getPath)
        }
      }
      val versions = files.flatMap { file =>
        val path = file.getPath
        val nameParts = path.getName.split("\\.")
        // Only names with exactly one dot count, so "12.delta" yields 12, while "_metadata" or
        // ".12.delta.crc" are skipped.
        if (nameParts.size == 2) {
          Try(nameParts(0).toLong).toOption
        } else {
          None
        }
      }
      (partNum, versions.distinct)
    }.toMap

    // Only partitions with at least one version file are considered valid.
    val nonEmptyPartIdToVersions = partIdToVersions.filter(_._2.nonEmpty)
    val validPartIdToVersions = nonEmptyPartIdToVersions

    val validPartIds = validPartIdToVersions.keys

    validateCorrectPartitions(validPartIds.toSeq)

    val partsHavingLatestCommittedBatch = validPartIdToVersions
      .filter(_._2.contains(latestCommittedBatchId + 1L)).keys
    val partsNotHavingLatestCommittedBatch = validPartIds.toSet
      .diff(partsHavingLatestCommittedBatch.toSet)

    if (partsNotHavingLatestCommittedBatch.nonEmpty) {
      if (!bypassCorrectnessCheck) {
        val msg = buildMessageForHintOnCorrectnessIssue(
          validPartIdToVersions, partsNotHavingLatestCommittedBatch, latestCommittedBatchId)

        throw new AssertionError(msg)
      } else {
        val detailMsg = buildMessageForHintOnCorrectnessIssue(
          validPartIdToVersions, partsNotHavingLatestCommittedBatch, latestCommittedBatchId)

        logWarning(s"Spark detects possible correctness issue from the checkpoint, " +
          s"but allows the query to continue running as the flag for bypassing correctness check " +
          s"is enabled. Please set `${BYPASS_CORRECTNESS_CHECK_ON_DETERMINING_AUTO_SHUFFLE_PARTITIONS
            .key}` to `false` to enforce correctness check. Detailed info: $detailMsg")

        // With the bypass on, only partitions holding the latest version are counted. They must
        // still run 0..n-1 without gaps. If none remain, EmptyStatePartitionException is thrown
        // and handled by the caller.
        validateCorrectPartitions(partsHavingLatestCommittedBatch.toSeq)
        Some(partsHavingLatestCommittedBatch.size)
      }
    } else {
      Some(validPartIds.size)
    }
  }

  private def buildMessageForHintOnCorrectnessIssue(
      validPartIdToVersions: Map[Int, Array[Long]],
      partsNotHavingLatestCommittedBatch: Set[Int],
      latestCommittedBatchId: Long): String = {
    // This picks the problematic partition whose newest version is smallest. If batch 9 is
    // committed and partitions 3 and 5 top out at 8 and 7, partition 5 is reported with version 7,
    // and batch 6 is named as unlikely to be affected.
    val (partId, minVersion) = partsNotHavingLatestCommittedBatch
      .map { partId => (partId, validPartIdToVersions(partId).max) }
      .minBy(_._2)

    recordProductEvent(MetricDefinitions.EVENT_STRUCTURED_STREAMING_BROKEN_STATE,
      Map(TagDefinitions.TAG_STREAMING_BROKEN_STATE_BATCH_ID -> minVersion.toString))

    // Explicitly write out the parentheses to make clear we are writing set
    val partsStr = partsNotHavingLatestCommittedBatch.toList.sorted.mkString("(", ",", ")")
    s"Partitions $partsStr do not have the version file for latest committed " +
      s"batch $latestCommittedBatchId. Partition $partId has the minimum version $minVersion" +
      s" among problematic partitions - batch ${minVersion - 1L} is" +
      " unlikely to have correctness issue."
  }

  private def validateCorrectPartitions(partIds: Seq[Int]): Unit = {
    if (partIds.isEmpty) {
      throw new EmptyStatePartitionException("There are no valid partitions: " +
        "either there are no partition directories or all partition directories are empty " +
        "(have no valid version files).")
    }

    val partIdsSorted = partIds.sorted
    val head = partIdsSorted.head
    val tail = partIdsSorted.last

    assert(head == 0, "Partition for state should start with 0, " +
      s"partitions: ${partIdsSorted.mkString(",")}")
    // Together with the check that the first id is 0, this requires ids 0..n-1 with no gaps. For
    // example, 0,1,2 passes, but 0,2 fails because 2 - 0 + 1 = 3 is not 2.
    assert(tail - head + 1 == partIdsSorted.length, "Failed to find continuous partitions " +
      s"in state: ${partIdsSorted.mkString(",")}")
  }
}
