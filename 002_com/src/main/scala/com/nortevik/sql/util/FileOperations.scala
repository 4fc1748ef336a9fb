package com.nortevik.sql.util

import java.io.{FileNotFoundException, IOException}
import java.lang.reflect.InvocationTargetException
import java.util.Locale

import scala.util.{Failure, Random, Success, Try}
import scala.util.control.NonFatal

import com.nortevik.spark.util.CloudUtils
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.io.StorageUtils

import org.apache.hadoop.fs.{FileSystem, Path}

import org.apache.spark.SparkContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.SparkContextEdge._

object FileOperations extends Logging {

  /** Maximum number of retries for throttled APIs. */
  final val MAX_RETRIES = 3

  /**
   * Deletes multiple paths. All paths must be non-recursive and belong to same file system. Prefer
   * using this method over delete() or the single versions.
   */
  def deleteMultiple(
    fs: FileSystem,
    pathsIterator: Iterator[Path],
    timeoutInMs: Long = 0): Long = {
    val storageUtils = StorageUtils.create(fs.getConf)

    // Iterator.isEmpty only checks hasNext, so no path is used up. paths.head peeks through the
    // buffer, so firstPath is still deleted below.
    if (pathsIterator.isEmpty) return 0L

    val paths = pathsIterator.buffered
    val firstPath = paths.head
    val sparkConfOpt = SparkContext.getActive.map(_.getConf)
    // An active SparkContext is required here. This makes the later sparkConfOpt.get calls
    // reachable only when the option is defined.
    val parallelDeleteAllowed = SQLConf.get.getConf(
      FILES_PARALLEL_DELETE_PREFERRED) && sparkConfOpt.isDefined
    val parallelIndividualDelete = parallelDeleteAllowed &&
      (CloudUtils.isAzure(sparkConfOpt.get) || CloudUtils.isGCP(sparkConfOpt.get))
    val parallelBatchDelete = parallelDeleteAllowed &&
      CloudUtils.isAWS(sparkConfOpt.get)
    val numDeleted =
      if (parallelIndividualDelete) {
        // Azure and GCP: individual file deletes in parallel
        deleteIndividualNonRecursiveParallel(fs, paths, timeoutInMs)
      } else if (parallelBatchDelete && storageUtils.isDeleteMultipleSupported(fs, firstPath)) {
        // AWS: batch file deletes in parallel
        deleteBatchNonRecursiveParallel(fs, paths, timeoutInMs)
      } else if (storageUtils.isDeleteMultipleSupported(fs, firstPath)) {
        storageUtils.deleteMultiple(fs, paths)
      } else if (SQLConf.get.getConf(FILES_PARALLEL_DELETE_ENABLED)) {
        logInfo(s"method ${fs.getClass}.deleteMultiple doesn't exist. Falling back to parallel " +
          s"deletion.")
        deleteIndividualNonRecursiveParallel(fs, paths, timeoutInMs)
      } else {
        logInfo(s"method ${fs.getClass}.deleteMultiple doesn't exist. Falling back to sequential " +
          s"deletion.")
        paths.count(tryDeleteNonRecursive(fs, _))
      }
    numDeleted
  }

  /**
   * Delete multiple files one by one in parallel. Makes use of
   * [[ParallelIndividualDeletePool]].
   */
  def deleteIndividualNonRecursiveParallel(
    fs: FileSystem,
    paths: Iterator[Path],
    timeoutInMs: Long = 0): Long = {
    def delete(pathsToDelete: Seq[Path]): Long = {
      if (pathsToDelete.size == 0) return 0L
      require(pathsToDelete.size == 1)
      if (fs.delete(pathsToDelete(0), /* recursive */ false)) 1 else 0
    }
    ParallelIndividualDeletePool.deleteMultiple(paths.sliding(1, 1), timeoutInMs, delete(_))
  }

  /**
   * Delete multiple files in batches in parallel. Makes use of
   * [[ParallelBatchDeletePool]].
   */
  def deleteBatchNonRecursiveParallel(
    fs: FileSystem,
    paths: Iterator[Path],
    timeoutInMs: Long = 0): Long = {
    val storageUtils = StorageUtils.create(fs.getConf)
    val batchSize = SQLConf.get.getConf(AWS_FILES_PARALLEL_DELETE_BATCH_SIZE)
    // The windows do not overlap, and the last one may be shorter. For example, 2500 paths with a
    // batch size of 1000 give batches of 1000, 1000 and 500.
    ParallelBatchDeletePool.deleteMultiple(
      paths.sliding(batchSize, batchSize),
      timeoutInMs,
      pathsToDelete =>
        Try(storageUtils.deleteMultiple(fs, pathsToDelete.iterator)) match {
          case Success(numDeleted) =>
            numDeleted
          // Rethrow the wrapped cause so callers see the storage error itself, not the reflection
          // wrapper.
          case Failure(e: InvocationTargetException) if e.getCause != null =>
            throw e.getCause
          case Failure(e) =>
            throw e
        })
  }

  /**
   * Examines an exception to see if it was raised due to throttling.
   *
   * @param t
   *   the exception
   */
  private[util] def isThrottlingError(t: Throwable) =
    // Locale.ROOT keeps lowercasing independent of the default locale.
    Option(t.getMessage).exists(_.toLowerCase(Locale.ROOT).contains("slow down"))

  private def randomBackoff(opName: String, t: Throwable, base: Int = 100, jitter: Int = 1000) {
    // The sleep falls in [base, base + jitter), which is 100 to 1099 ms with the defaults.
    val sleepTime = Random.nextInt(jitter) + base
    logWarning(s"Sleeping for $sleepTime ms to rate limit $opName", t)
    Thread.sleep(sleepTime)
  }

  /**
   * With the default of 3, fs.delete runs up to 4 times (1 call plus 3 retries). When tries
   * reaches 0, or the error is not throttling, the exception is rethrown.
   */
  def tryDeleteNonRecursive(fs: FileSystem, path: Path, tries: Int = 3): Boolean = {
    try fs.delete(path, false) catch {
      // A file that no longer exists counts as deleted.
      case e: FileNotFoundException => true
      // This case must stay after FileNotFoundException, which is a subclass of IOException. Any
      // IOException, even one whose message reports throttling, returns false and is never
      // retried.
      case e: IOException => false
      // Other exceptions could be a result of throttling, which is detected from the
      // exception message.
      case NonFatal(e) if isThrottlingError(e) && tries > 0 =>
        randomBackoff("deletes", e)
        tryDeleteNonRecursive(fs, path, tries - 1)
    }
  }
}
