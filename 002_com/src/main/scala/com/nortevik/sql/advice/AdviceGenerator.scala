package com.nortevik.sql.advice

import java.util.concurrent.TimeUnit

import org.apache.spark.SparkContextEdge._
import org.apache.spark.SparkConf
import org.apache.spark.network.util.ByteUnit
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.FileSourceScanLikeFinalPartitionsEdge._
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelperEdge.foreachWithSubqueries

import com.nortevik.photon.{PhotonAdapter, PhotonBroadcastExchangeExec, PhotonFilterExec, PhotonReport, PhotonRowToColumnarExec, PhotonShuffleExchangeExec, PhotonizedNode}
import com.nortevik.spark.advice._
import com.nortevik.sql.DatabricksSQLConf.SparkAdvisor._
import com.nortevik.sql.io.caching.CachingUtils
import com.nortevik.sql.transaction.tahoe.files.{TahoeBatchFileIndex, TahoeFileIndex}

/**
 * Generates advice for a query from its QueryExecution and records it in the advice store of
 * the query's SparkContext.
 */
class AdviceGenerator(conf: SparkConf) extends AdaptiveSparkPlanHelper {

  private val analyzeFunctions: Seq[QueryExecution => Seq[Advice]] = Seq(
    analyzeForUseDBIOCacheAdvice(_).toSeq,
    analyzeForUseTableOptimizeAdvice,
    analyzeForZOrderAdvice,
    analyzeForUseDeltaInsteadOfHiveAdvice)

  private def getMetric(node: SparkPlan, metricName: String): Long =
    // A metric that is missing or still zero reads as 0, so absent metrics never make advice fire.
    node.metrics.get(metricName).map(m => if (!m.isZero) m.value else 0L).getOrElse(0)

  private case class DBIOCacheAdviceMetrics(fsBytesRead: Long = 0L, estRepeatedReads: Long = 0L) {

    def +(that: DBIOCacheAdviceMetrics): DBIOCacheAdviceMetrics = DBIOCacheAdviceMetrics(
      this.fsBytesRead + that.fsBytesRead,
      this.estRepeatedReads + that.estRepeatedReads)
  }

  /** Collects the metrics used to determine whether [[UseDBIOCacheAdvice]] should fire. */
  private def collectDBIOCacheAdviceMetrics(plan: SparkPlan): DBIOCacheAdviceMetrics = {
    var metrics = DBIOCacheAdviceMetrics()
    foreachWithSubqueries(plan) {
      // Only nodes that expose estRepeatedReadsLo contribute, and their filesystem bytes are
      // summed too, including nodes inside subqueries.
      case node if node.metrics.contains("estRepeatedReadsLo") =>
        metrics += DBIOCacheAdviceMetrics(
          getMetric(node, "filesystemBytesRead"),
          getMetric(node, "estRepeatedReadsLo"))
      case _ =>
    }
    metrics
  }

  /**
   * Returns UseDBIOCacheAdvice if DBIO cache advice is enabled and other requirements
   * are met; returns None otherwise.
   */
  private def analyzeForUseDBIOCacheAdvice(queryExecution: QueryExecution): Option[Advice] = {

    val sparkPlan = queryExecution.executedPlan
    val sqlConf = queryExecution.sparkSession.sessionState.conf

    val minSizeOfDataRead = sqlConf.getConf(USE_DBIO_CACHE_ADVICE_DATA_READ_THRESHOLD)
    val minFractionOfRepeatedReads = sqlConf.getConf(USE_DBIO_CACHE_ADVICE_REPEATED_READS_THRESHOLD)

    // No cache advice is given when Parquet caching is already on.
    if (sqlConf.getConf(USE_DBIO_CACHE_ADVICE_ENABLED) &&
        !CachingUtils.isParquetCachingOn(sqlConf)) {

      val metrics = collectDBIOCacheAdviceMetrics(sparkPlan)

      // Both conditions are strict. Example: with a fraction of 0.5 and 10 GiB read, estimated
      // repeated reads must exceed 5 GiB, and 10 GiB must exceed the size threshold.
      if (metrics.estRepeatedReads > minFractionOfRepeatedReads * metrics.fsBytesRead &&
          metrics.fsBytesRead > minSizeOfDataRead) {
        return Some(UseDBIOCacheAdvice)
      }
    }
    None
  }

  /**
   * Returns AcceleratedWithPhotonAdvice if there are Photonized operators in the plan and Photon
   * advice is enabled; returns None otherwise.
   */
  private def analyzeForAcceleratedWithPhotonAdvice(
      queryExecution: QueryExecution,
      queryDurationMs: Long): Option[Advice] = {

    val sqlConf = queryExecution.sparkSession.sessionState.conf
    if (!sqlConf.getConf(ACCELERATED_WITH_PHOTON_ADVICE_ENABLED)) {
      return None
    }

    val report = new PhotonReport(queryExecution.executedPlan)

    // adapters don't count as Photonized compute nodes.
    val numPhotonizedComputeNodes = report.photonizedOperators.count { node =>
      // Adapters are excluded, so a plan whose only Photonized nodes are adapters yields no
      // advice.
      node.isInstanceOf[PhotonizedNode] && !node.isInstanceOf[PhotonAdapter]
    }
    if (numPhotonizedComputeNodes > 0) {

      // Sum the stage duration of Photon shuffle exchanges and the collect time of Photon
      // broadcast exchanges.
      val photonStageDuration = report.photonizedOperators.map {
        // Shuffle stage durations and broadcast collect times are added into one total. Other
        // Photon operators add nothing.
        case op: PhotonShuffleExchangeExec => op.longMetric("stageDuration").value
        case op: PhotonBroadcastExchangeExec => op.longMetric("collectTime").value
        case _ => 0L
      }.sum

      Some(AcceleratedWithPhotonAdvice(
        numPhotonizedOperators = report.numOperatorsPhotonized,
        numTotalOperators = report.totalNumOperators,
        numPhotonizedStages = report.numStagesPhotonized,
        numTotalStages = report.totalNumStages,
        photonStageDuration,
        queryDurationMs))
    } else {
      None
    }
  }

  /**
   * Returns UseDeltaInsteadOfHiveAdvice if the advice is enabled and the plan contains file scans
   * whose metadata operations took longer than the configured threshold.
   */
  private def analyzeForUseDeltaInsteadOfHiveAdvice(
      queryExecution: QueryExecution): Seq[Advice] = {

    val sqlConf = queryExecution.sparkSession.sessionState.conf

    if (!sqlConf.getConf(USE_DELTA_INSTEAD_OF_HIVE_ADVICE_ENABLED)) return Seq()

    // The threshold is converted to nanoseconds to match metadataOpsTimeNs. For example, 10 s
    // becomes 10,000,000,000 ns.
    val timeThreshold = TimeUnit.SECONDS.toNanos(
      sqlConf.getConf(USE_DELTA_INSTEAD_OF_HIVE_ADVICE_WAIT_THRESHOLD))

    flatMap(queryExecution.sparkPlan) {

      case read: FileSourceScanLike =>
        val waitTime =
          // A scan with no recorded metadata time counts as 0 and never fires.
          read.relation.location.metadataOpsTimeNs.getOrElse(0L)
        if (waitTime > timeThreshold) {
          Seq(UseDeltaInsteadOfHiveAdvice(read.tableIdentifier.map(_.toString).toSet))
        } else Nil

      case _ => Nil
    }
  }

  /**
   * Returns a sequence of UseZOrderTableAdvice whose each item corresponds to one physical scan
   * exec node in `queryExecution` which satisfies all conditions of firing ZOrder advice.
   */
 private def analyzeForZOrderAdvice(queryExecution: QueryExecution): Seq[Advice] = {
    val sqlConf = queryExecution.sparkSession.sessionState.conf
    if (!sqlConf.getConf(USE_ZORDER_ADVICE_ENABLED)) {
      return Seq()
    }

    val ratioThreshold = sqlConf.getConf(USE_ZORDER_ADVICE_RATIO_THRESHOLD)
    val sizeGibThreshold = sqlConf.getConf(USE_ZORDER_ADVICE_SIZE_THRESHOLD)

    // The threshold is given in GiB. For example, 2 becomes 2,147,483,648 bytes.
    val minScannedFileSize = ByteUnit.GiB.toBytes(sizeGibThreshold)

    def isSelectiveNode(filterExec: SparkPlan, fileScan: FileSourceScanLike): Boolean  = {
      val location = fileScan.relation.location.rootPaths.headOption

      val filterOut = getMetric(filterExec, "numOutputRows")
      val filterIn = getMetric(fileScan, "numOutputRows")
      val scannedIn = fileScan.metrics("filesSize").value
      // If the scan reports zero output rows, the ratio is NaN or Infinity, so the comparison
      // below is false and the node is never selective. Example: 1,000 of 100,000 rows kept gives
      // 0.01.
      val filterRatio = filterOut.toFloat / filterIn
      scannedIn > minScannedFileSize &&
        filterRatio < ratioThreshold &&
        !location.exists(_.toString.contains("_delta_log"))
    }

    // Four shapes are matched: a filter directly over a scan, or a Photon filter over an adapter
    // on the scan, over an adapter on a row-to-columnar scan, or over a PhotonRowToColumnarExec on
    // the scan.
    val selectiveNodes = flatMap(queryExecution.executedPlan) {
      case f @ FilterExec(_, FileScanExecNode(fileScan)) =>
        Some(fileScan).filter(isSelectiveNode(f, _))

      case f @ PhotonFilterExec(_, _, _,
                        PhotonAdapter(FileScanExecNode(fileScan))) =>
        Some(fileScan).filter(isSelectiveNode(f, _))

      case f @ PhotonFilterExec(_, _, _,
                        PhotonAdapter(RowToColumnarExec(FileScanExecNode(fileScan)))) =>
        Some(fileScan).filter(isSelectiveNode(f, _))

      case f @ PhotonFilterExec(_, _, _,
                        PhotonRowToColumnarExec(FileScanExecNode(fileScan))) =>
        Some(fileScan).filter(isSelectiveNode(f, _))

      case _ =>
        None
    }

    selectiveNodes.flatMap { fileScan =>
      val isDelta = fileScan.relation.location match {
        case _: TahoeFileIndex => true
        case _ => false
      }
      val tableNameOpt = fileScan.tableIdentifier
      // Delta scans get no Z-order advice. For other scans the name falls back to the first root
      // path when there is no table identifier.
      val advice = if (!isDelta) {
        val tableName =
          tableNameOpt.map(_.toString).orElse(
            fileScan.relation.location.rootPaths.headOption.map(_.toString))
        Seq(UseZOrderTableAdvice(tableName.toSet))
      } else {
        Seq()
      }

      advice
    }
  }

  /**
   * Returns a sequence of OptimizeTableAdvice or OptimizeDeltaTableAdvice whose each item
   * corresponds to one physical scan exec node in `queryExecution` which satisfies all conditions
   * of firing optimize advice.
   */
 private def analyzeForUseTableOptimizeAdvice(queryExecution: QueryExecution): Seq[Advice] = {
    val sqlConf = queryExecution.sparkSession.sessionState.conf
    if (!sqlConf.getConf(OPTIMIZE_TABLE_ADVICE_ENABLED)) {
      return Seq()
    }

    val fileSizeThreshold = sqlConf.getConf(OPTIMIZE_TABLE_ADVICE_FILE_SIZE_THRESHOLD)
    val smallFilesNumberThreshold =
      sqlConf.getConf(OPTIMIZE_TABLE_ADVICE_NUMBER_SMALL_FILES_THRESHOLD)

    val allReads: Seq[FileSourceScanLike] = collect(queryExecution.executedPlan) {
      case f: FileSourceScanLike => f
    }
    val subOptimalReads = allReads.filter { fileScan =>
      fileScan.finalSelectedPartitions.exists { partition =>
        // One partition is enough to flag a scan. It must hold strictly more small files than the
        // threshold: with a threshold of 10, eleven files under the size limit fire.
        partition.files.count(_.getLen < fileSizeThreshold) > smallFilesNumberThreshold
      }
    }

    subOptimalReads.flatMap { fileScan =>
      val tableNameOpt = fileScan.tableIdentifier
      val location = fileScan.relation.location.rootPaths.headOption
      val advice = fileScan.relation.location match {
        case t: TahoeBatchFileIndex if t.actionType == "optimize" =>
          // A read triggered by an `OPTIMIZE ...` command itself gets no advice.
          Seq()
        case _: TahoeFileIndex =>
          val tableName =
            // A Delta table without an identifier is named in path form, delta.`<root path>`.
            tableNameOpt.map(_.toString).orElse(location.map(p => "delta.`" + p + "`"))
          Seq(OptimizeDeltaTableAdvice(tableName.toSet))

        case _ =>
          // Reads of paths under `_delta_log` get no advice.
          if (location.exists(_.toString.contains("_delta_log"))) Seq()
          else {
            val tableName = tableNameOpt.map(_.toString).orElse(location.map(_.toString))
            Seq(OptimizeTableAdvice(tableName.toSet))
          }
      }
      advice
    }
  }

  /**
   * Analyze the query to make suggestions and record each individual suggestion
   * @param queryExecution The triggering query's [[QueryExecution]]
   */
  def analyzeAndGenerateAdvice(queryExecution: QueryExecution, queryDurationMs: Long): Unit = {
    val sc = queryExecution.sparkSession.sparkContext
    // Advice is recorded in the order of analyzeFunctions. The Photon advice is added last and
    // separately, because it is the only analysis that needs queryDurationMs.
    analyzeFunctions.flatMap(_(queryExecution)).foreach { a =>
      sc.adviceStore.addAdvice(sc, a)
    }
    analyzeForAcceleratedWithPhotonAdvice(queryExecution, queryDurationMs).foreach {
      sc.adviceStore.addAdvice(sc, _)
    }
  }
}
