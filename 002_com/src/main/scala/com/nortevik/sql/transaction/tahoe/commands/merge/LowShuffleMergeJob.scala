package com.nortevik.sql.transaction.tahoe.commands
package merge

import java.util.UUID
import java.util.concurrent.TimeUnit

import scala.concurrent.Future
import scala.concurrent.duration.Duration
import scala.util.control.NonFatal

import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.sql.transaction.tahoe.OptimisticTransaction
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.util.QueryTag
import org.apache.spark.{SparkContext, SparkException}
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}
import org.apache.spark.SparkContextEdge._

trait LowShuffleMergeJob {
  self: MergeIntoCommandEdge =>

  /**
   * Base class encapsulating common functionality for processing files.
   *
   * @param spark spark session
   * @param deltaTxn delta transaction
   * @tparam ArgType argument type for processing a file
   * @tparam ReturnType return type for processing a file
   */
  abstract class LowShuffleMergeBaseJob[ArgType, ReturnType](
      spark: SparkSession,
      deltaTxn: OptimisticTransaction) extends DeltaLogging {

    /**
     * Read when the job is constructed, so this is the group of the constructing thread.
     */
    private val parentJobGroup = spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_GROUP_ID)
    /**
     * The random UUID gives each job its own group, so cancelling it leaves the parent's and
     * sibling jobs running. A null parent group shows up as the text "null".
     */
    val jobGroup = s"$parentJobGroup-${UUID.randomUUID()}-$jobName"

    @volatile protected var timeTakenToProcessMs: Long = 0L

    /**
     * Process the given file using the arg passed in as parameters.
     */
    protected def process(arg: ArgType): ReturnType

    /**
     * The name of this job for the job group id.
     */
    protected def jobName: String

    /**
     * The merge operation type used for tagging all jobs run within this job.
     */
    protected def operationType: String

    protected def queryTag: QueryTag.QueryTag

    /* +---------------------------------------------------------------------------------+
       |                  Job execution and time tracking functionality                  |
       +-------------------------------------------------------------------------------- */

    /**
     * Run the job.
     */
    def run(arg: ArgType): ReturnType = OptimisticTransaction.withActive(deltaTxn) {
      // Set before processing so every Spark job that process launches on this thread falls under
      // jobGroup and can be cancelled.
      val previousJobGroup = spark.sparkContext.getLocalProperty(SparkContext.SPARK_JOB_GROUP_ID)
      spark.sparkContext.setLocalProperty(SparkContext.SPARK_JOB_GROUP_ID, jobGroup)
      try CheckPermissions.trusted_2 {
        recordMergeOperation(operationType, queryTag = queryTag) {
          trackTime {
            try {
              process(arg)
            } catch {
              // NonFatal treats InterruptedException as fatal, so it is matched explicitly; an
              // interrupted run still cancels the Spark jobs it started.
              case e: Exception if NonFatal(e) || e.isInstanceOf[InterruptedException] =>
                spark.sparkContext.cancelJobGroup(jobGroup)
                throw e
            }
          }
        }
      } finally {
        spark.sparkContext.setLocalProperty(SparkContext.SPARK_JOB_GROUP_ID, previousJobGroup)
      }
    }

    /**
     * Invoked after the job has completed to perform additional processing.
     */
    def postProcess(): Unit

    /**
     * Track the time to process a job.
     */
    private def trackTime[A](thunk: => A): A = {
      val startTimeNs = System.nanoTime()
      val res = thunk
      val timeTakenMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs)
      // Accumulates across runs. A run that throws adds nothing, since this line is then never
      // reached.
      timeTakenToProcessMs += timeTakenMs
      res
    }
  }
}

object LowShuffleMergeJob {
  def awaitResult[T](arg: Future[T]): T = {
    try {
      ThreadUtils.awaitResult(arg, Duration.Inf)
    } catch {
      // Rethrow the underlying cause instead of the wrapping SparkException.
      case e: SparkException => throw e.getCause
    }
  }
}
