/*
 * Attributes Spark scheduler and SQL events to a caller-chosen operation, and adds up
 * per-operation counts of jobs, stages, tasks, cloud storage traffic and scanned table files and
 * bytes. runWithTrackingMetrics stores a fresh UUID as a SparkContext local property. The single
 * listener reads that property back from job and stage properties, then links SQL execution ids
 * and stage ids to the operation. Task events and execution-end events are resolved through those
 * reverse maps. All maps are shared in this object and guarded by its lock, and stopTrack removes
 * an operation's entries and returns its metrics.
 */
package org.apache.spark.debugger

import java.util.{Properties, UUID}

import scala.concurrent.duration.Duration
import scala.util.Try

import com.nortevik.sql.transaction.tahoe.files.TahoeBatchFileIndex
import com.nortevik.sql.transaction.tahoe.stats.PreparedDeltaFileIndex
import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.debugger.config.DEBUGGER_ENABLED
import org.apache.spark.executor.TaskMetricsEdge._
import org.apache.spark.scheduler.{SparkListener, SparkListenerEvent, SparkListenerJobStart, SparkListenerStageCompleted, SparkListenerStageSubmitted, SparkListenerTaskEnd, SparkListenerTaskStart}
import org.apache.spark.sql.execution.FileSourceScanLike
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.ui.SparkListenerSQLExecutionEnd
import org.apache.spark.sql.execution.ui.SQLListenerEdge._

// Tracks runtime metrics of spark operations
private[debugger] object OperationMetricsTracker {

  /**
   * Local property key for the operation id: startTrack sets it, stopTrack clears it, and the
   * listener reads it from job and stage properties.
   */
  val OP_ID_KEY = "spark.databricks.debugger.opId"

  // Keyed by opId
  private val opIdToMetrics: scala.collection.mutable.HashMap[String, OperationMetrics]
    = scala.collection.mutable.HashMap()

  // Keyed by opId
  private val opIdToExecIds: scala.collection.mutable.HashMap[String, Set[Long]]
    = scala.collection.mutable.HashMap()
  /**
   * Reverse map used when a SQL execution ends, to find its operation; it is kept in step with
   * opIdToExecIds.
   */
  private val execIdToOpId: scala.collection.mutable.HashMap[Long, String]
    = scala.collection.mutable.HashMap()

  // Keyed by opId
  private val opIdToStageIds: scala.collection.mutable.HashMap[String, Set[Int]]
    = scala.collection.mutable.HashMap()
  /**
   * Reverse map for task start, task end and stage completion events, which carry only a stage id
   * and no local properties.
   */
  private val stageIdToOpId: scala.collection.mutable.HashMap[Int, String]
    = scala.collection.mutable.HashMap()

  /**
   * Flipped under the object lock in setUpListenerIfNeeded, so only the first call adds the
   * listener, even if a later call passes another SparkContext.
   */
  private var hasSetupListener: Boolean = false
  private val listener = new SparkListener with AdaptiveSparkPlanHelper {

    private def getOpId(properties: Properties): Option[String] = {
      // Null properties and a missing key both give None, so events from untracked jobs are
      // ignored.
      Option(properties).flatMap(p => Option(p.getProperty(OP_ID_KEY)))
    }

    // A property value that does not parse as a Long makes toLong throw, and Try turns that into
    // None instead of failing the listener.
    private def getExecId(properties: Properties): Option[Long] = Try {
      Option(properties).flatMap(p => Option(p.getProperty(SparkContext.SQL_EXECUTION_ID_KEY)))
        .map(_.toLong)
    }.getOrElse(None)

    // A job is counted only while its opId is in opIdToMetrics, that is between startTrack and
    // stopTrack. A job without an execution id still counts but links no id.
    override def onJobStart(jobStart: SparkListenerJobStart): Unit = {
      val props = jobStart.properties
      getOpId(props).foreach {
        opId =>
          val execId = getExecId(props)
          OperationMetricsTracker.synchronized {
            opIdToMetrics.get(opId).foreach {
              metrics =>
                metrics.numOfJobTriggered += 1
                execId.foreach {
                  execId =>
                    execIdToOpId.put(execId, opId)
                    opIdToExecIds.put(opId, opIdToExecIds.getOrElse(opId, Set.empty) + execId)
                }
            }
          }
      }
    }

    // Registering the stage id here is what lets later task events, which have no properties, be
    // attributed to the operation.
    override def onStageSubmitted(stageSubmitted: SparkListenerStageSubmitted): Unit = {
      getOpId(stageSubmitted.properties).foreach {
        opId =>
          val stageId = stageSubmitted.stageInfo.stageId
          OperationMetricsTracker.synchronized {
            opIdToMetrics.get(opId).foreach {
              metrics =>
                metrics.numOfStageTriggered += 1
                stageIdToOpId.put(stageId, opId)
                opIdToStageIds.put(opId, opIdToStageIds.getOrElse(opId, Set.empty) + stageId)
            }
          }
      }
    }

    // After the stage id mapping is removed, task events reported later for that stage are no
    // longer counted; counts already added stay.
    override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
      val stageId = stageCompleted.stageInfo.stageId
      OperationMetricsTracker.synchronized {
        stageIdToOpId.remove(stageId).foreach {
          opId => opIdToStageIds.get(opId).foreach {
            stageIds =>
              opIdToStageIds.put(opId, stageIds - stageId)
          }
        }
      }
    }

    // Tasks are counted only if onStageSubmitted registered their stage first; tasks of unknown
    // stages are skipped.
    override def onTaskStart(taskStart: SparkListenerTaskStart): Unit = {
      OperationMetricsTracker.synchronized {
        stageIdToOpId.get(taskStart.stageId).foreach {
          opId => opIdToMetrics.get(opId).foreach {
            metrics => metrics.numOfTaskTriggered += 1
          }
        }
      }
    }

    // A task end with null taskMetrics adds nothing. Otherwise the six storage counters are read
    // outside the lock and added to the operation's totals.
    override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
      if (taskEnd.taskMetrics != null) {
        val taskCloudStorageMetrics = taskEnd.taskMetrics.cloudStorageMetrics
        OperationMetricsTracker.synchronized {
          stageIdToOpId.get(taskEnd.stageId).foreach {
            opId => opIdToMetrics.get(opId).foreach {
              metrics =>
                metrics.cloudStorageMetrics.requestBytesCount +=
                  taskCloudStorageMetrics.requestBytesCount.value
                metrics.cloudStorageMetrics.responseBytesCount +=
                  taskCloudStorageMetrics.responseBytesCount.value
                metrics.cloudStorageMetrics.requestCount +=
                  taskCloudStorageMetrics.requestCount.value
                metrics.cloudStorageMetrics.requestMsDuration +=
                  taskCloudStorageMetrics.requestMsDuration.value
                metrics.cloudStorageMetrics.retryCount +=
                  taskCloudStorageMetrics.retryCount.value
                metrics.cloudStorageMetrics.retryDelayMsDuration +=
                  taskCloudStorageMetrics.retryDelayMsDuration.value
            }
          }
        }
      }
    }

    // Only a SparkListenerSQLExecutionEnd that has a query execution is handled; its executed plan
    // is walked for file scans.
    override def onOtherEvent(event: SparkListenerEvent): Unit = {
      event match {
        case sparkListenerSQLExecutionEnd: SparkListenerSQLExecutionEnd =>
          if (sparkListenerSQLExecutionEnd.qe != null) {
            // collect metrics
            val execId = sparkListenerSQLExecutionEnd.executionId
            // The lock is held only for this lookup. Each later scan update looks up the operation
            // again, because stopTrack may have removed it in the meantime.
            val opIdOpt = OperationMetricsTracker.synchronized {
              execIdToOpId.get(execId)
            }
            if (opIdOpt.nonEmpty) {
              val opId: String = opIdOpt.get
              // collectWithSubqueries also visits subquery plans; the collected result is
              // discarded and the partial function runs only to update the metrics.
              collectWithSubqueries(sparkListenerSQLExecutionEnd.qe.executedPlan) {
                case f: FileSourceScanLike =>
                  f.relation.location match {
                    // Each scan node counts as one table, so a table scanned twice counts twice.
                    // The file count and compressed bytes are Options and are added only when
                    // present.
                    case p: PreparedDeltaFileIndex =>
                      val scanned = p.preparedScan.scanned
                      OperationMetricsTracker.synchronized {
                        opIdToMetrics.get(opId).foreach {
                          metrics =>
                            metrics.numOfScannedDeltaTables += 1
                            scanned.files.foreach(metrics.numOfScannedFilesInDeltaTables += _)
                            scanned.bytesCompressed.foreach(metrics.numOfScannedBytesInDeltaTables += _)
                        }
                      }
                    // For this index the file count is the number of addFiles and the byte count
                    // is sizeInBytes.
                    case t: TahoeBatchFileIndex =>
                      val (files, bytes) = (t.addFiles.size, t.sizeInBytes)
                      OperationMetricsTracker.synchronized {
                        opIdToMetrics.get(opId).foreach {
                          metrics =>
                            metrics.numOfScannedDeltaTables += 1
                            metrics.numOfScannedFilesInDeltaTables += files
                            metrics.numOfScannedBytesInDeltaTables += bytes
                        }
                      }
                    case _ =>
                  }
                  f
              }

              // Dropping the execution id after collecting means a second end event for the same
              // execution finds no operation and adds nothing again.
              OperationMetricsTracker.synchronized {
                execIdToOpId.remove(execId)
                opIdToExecIds.get(opId).foreach {
                  execIds => opIdToExecIds.put(opId, execIds - execId)
                }
              }
            }

          }
        case _ =>
      }

    }
  }

  /**
   * setLocalProperty acts on the calling thread, so jobs must be submitted from it to be tracked.
   * The metrics supplier reads live values under the lock and returns empty metrics once the
   * operation is removed.
   */
  private def startTrack(sc: SparkContext,
     opUUID: UUID,
     opName: String,
     threshold: Duration): Unit = {
    setUpListenerIfNeeded(sc)
    val opId = opUUID.toString
    sc.setLocalProperty(OP_ID_KEY, opId)
    OperationMetricsTracker.synchronized {
      opIdToMetrics.put(opId, OperationMetrics())
      opIdToExecIds.put(opId, Set.empty)
      opIdToStageIds.put(opId, Set.empty)
    }
    DLTDebugger.slowOperationTracker.register(opUUID, opName, threshold, () => {
      OperationMetricsTracker.synchronized {
        opIdToMetrics.getOrElse(opId, OperationMetrics())
      }
    })
  }

  /**
   * Removes every exec and stage id still linked to the operation, then returns a copy of its
   * metrics, or empty metrics if the id was never started.
   */
  private def stopTrack(sc: SparkContext, opUUID: UUID): OperationMetrics = {
    DLTDebugger.slowOperationTracker.unregister(opUUID)
    sc.setLocalProperty(OP_ID_KEY, null)
    val opId = opUUID.toString
    OperationMetricsTracker.synchronized {
      opIdToExecIds.remove(opId).foreach { execIds => execIds.foreach(execIdToOpId.remove) }
      opIdToStageIds.remove(opId).foreach { stageIds => stageIds.foreach(stageIdToOpId.remove) }
      opIdToMetrics.remove(opId).map(_.copy()).getOrElse(OperationMetrics())
    }
  }

  /**
   * Passes only when every startTrack has been matched by stopTrack and every execution and stage
   * mapping has been removed.
   */
  def assertHaveBeenCleaned(): Unit = {
    OperationMetricsTracker.synchronized {
      assert(opIdToExecIds.isEmpty, s"non empty opIdToExecIds: ${opIdToExecIds}")
      assert(execIdToOpId.isEmpty, s"non empty execIdToOpId: ${execIdToOpId}")
      assert(opIdToStageIds.isEmpty, s"non empty opIdToStageIds: ${opIdToStageIds}")
      assert(stageIdToOpId.isEmpty, s"non empty stageIdToOpId: ${stageIdToOpId}")
      assert(opIdToMetrics.isEmpty, s"non empty opIdToMetrics: ${opIdToMetrics}")
    }
  }

  /**
   * Sends events straight to the listener without the listener bus; stage completion and any other
   * event type fall to the last case and are ignored.
   */
  def triggerSparkListenerEvent(event: SparkListenerEvent): Unit = {
    event match {
      case e: SparkListenerJobStart => listener.onJobStart(e)
      case e: SparkListenerStageSubmitted => listener.onStageSubmitted(e)
      case e: SparkListenerTaskStart => listener.onTaskStart(e)
      case e: SparkListenerTaskEnd => listener.onTaskEnd(e)
      case e: SparkListenerSQLExecutionEnd => listener.onOtherEvent(e)
      case _ =>
    }
  }

  /**
   * Only the caller that flips the flag registers the listener, and addSparkListener runs outside
   * the lock.
   */
  private def setUpListenerIfNeeded(sc: SparkContext): Unit = {
    val hasSetup = OperationMetricsTracker.synchronized {
      if (!hasSetupListener) {
        hasSetupListener = true
        false
      } else {
        true
      }
    }
    if (!hasSetup) {
      sc.addSparkListener(listener)
    }
  }

  /**
   * With the debugger on, stopTrack runs in finally, so tracking state is removed even if func
   * throws; metrics are returned only when func succeeds. With it off, func runs untracked and the
   * metrics are None.
   */
  def runWithTrackingMetrics[T](sc: SparkContext, opName: String, threshold: Duration)
    (func: => T): (T, Option[OperationMetrics]) = {
    if (sc.conf.get(DEBUGGER_ENABLED)) {
      val opId = UUID.randomUUID()
      OperationMetricsTracker.startTrack(sc, opId, opName, threshold)
      var metrics: OperationMetrics = null
      val result = try {
        func
      } finally {
        metrics = OperationMetricsTracker.stopTrack(sc, opId)
      }
      (result, Option(metrics))
    } else {
      // No tracking if the debugger is disabled
      (func, None)
    }
  }
}
