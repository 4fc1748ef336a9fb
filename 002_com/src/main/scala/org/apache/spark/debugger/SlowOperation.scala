package org.apache.spark.debugger

import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, ScheduledFuture, TimeUnit}

import scala.concurrent.duration.Duration

import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * An operation that still runs after its threshold, with what it has triggered so far.
 */
case class SlowOperation(opName: String, threshold: Duration, metrics: OperationMetrics)
  extends Symptom {

  override def getMessage(componentString: String): String =
    s"Operation $opName has been running for more than $threshold. So far it triggered " +
      s"${metrics.numOfJobTriggered} jobs, ${metrics.numOfStageTriggered} stages and " +
      s"${metrics.numOfTaskTriggered} tasks, and scanned ${metrics.numOfScannedDeltaTables} " +
      s"Delta tables (${metrics.numOfScannedFilesInDeltaTables} files, " +
      s"${metrics.numOfScannedBytesInDeltaTables} bytes)."
}

/**
 * Reports to [[DLTDebugger]] each registered operation that is not unregistered within its
 * threshold, with its metrics at that time.
 */
class SlowOperationTracker {

  private val timer = ThreadUtils.newDaemonSingleThreadScheduledExecutor("slow-operation-tracker")

  private val pending = new ConcurrentHashMap[UUID, ScheduledFuture[_]]()

  def register(
      opId: UUID, opName: String, threshold: Duration, metrics: () => OperationMetrics): Unit = {
    pending.put(opId, timer.schedule(new Runnable {
      override def run(): Unit = if (pending.remove(opId) != null) {
        DLTDebugger.report(SlowOperation(opName, threshold, metrics()))
      }
    }, threshold.toMillis, TimeUnit.MILLISECONDS))
  }

  def unregister(opId: UUID): Unit = Option(pending.remove(opId)).foreach(_.cancel(false))
}
