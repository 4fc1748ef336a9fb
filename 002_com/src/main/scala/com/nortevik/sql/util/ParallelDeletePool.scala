package com.nortevik.sql.util

import java.util.concurrent.TimeoutException

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._

import org.apache.hadoop.fs.Path

import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * A pool of daemon threads that runs deletes of batches of paths in parallel. The pool lives as
 * long as the process and is shared by all callers.
 */
class ParallelDeletePool(name: String, numThreads: Int) {

  private lazy val executionContext =
    ExecutionContext.fromExecutorService(ThreadUtils.newDaemonFixedThreadPool(numThreads, name))

  /**
   * Runs `delete` on every batch in the pool and returns the total it returns: the number of paths
   * deleted. With a positive `timeoutInMs`, a TimeoutException is thrown when the batches are not
   * all deleted within it; zero waits as long as it takes. The first failure of a batch is thrown.
   */
  def deleteMultiple(
      batches: Iterator[Seq[Path]],
      timeoutInMs: Long,
      delete: Seq[Path] => Long): Long = {
    implicit val ec: ExecutionContext = executionContext
    val futures = batches.map(batch => Future(delete(batch))).toList
    val total = Future.sequence(futures).map(_.sum)
    val atMost = if (timeoutInMs > 0) timeoutInMs.millis else Duration.Inf
    try {
      Await.result(total, atMost)
    } catch {
      case e: TimeoutException =>
        throw new TimeoutException(
          s"Deleting paths in parallel did not finish within $timeoutInMs ms: ${e.getMessage}")
    }
  }
}

/** Deletes single paths in parallel, for stores without a batch delete (Azure, GCP). */
object ParallelIndividualDeletePool extends ParallelDeletePool("parallel-individual-delete", 64)

/** Deletes batches of paths in parallel, for stores with a batch delete (AWS). */
object ParallelBatchDeletePool extends ParallelDeletePool("parallel-batch-delete", 8)
