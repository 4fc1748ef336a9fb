package com.nortevik.spark.warmup

import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

import com.nortevik.spark.DatabricksSparkConf.AioaLazyConfigConf._
import com.nortevik.sql.io.parquet.CachingParquetFooterReader
import com.nortevik.sql.transaction.tahoe.actions.{Action, SingleAction}
import com.nortevik.sql.transaction.tahoe.DeltaLog
import org.apache.hadoop.fs.FileSystem

import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext}
import scala.util.control.Breaks.{break, breakable}
import scala.util.control.NonFatal
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.SparkException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.types._
import org.apache.spark.sql.util.{ArrowUtilsEdge => ArrowUtils}
import org.apache.spark.sql.{DataFrame, SparkSession, SQLContext}
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils, UtilsEdge => Utils}

/**
 * Per cluster side utils for warmup
 */
class ClusterWarmupUtils extends Logging {
  val CREDENTIAL_PROVIDER_KEY = "fs.s3a.aws.credentials.provider"
  var existingCredentialProvider: Option[String] = None

  /**
   * A def, so each access builds new provider instances.
   */
  def availableWarmupQueries: Map[String, WarmupQuerySuiteProvider] =
    Map[String, WarmupQuerySuiteProvider](
      "basic" -> new BasicWarmupQuerySuiteProvider(),
      "number_crunching" -> new NumberCrunchingWarmupQuerySuiteProvider(),
      "delta_reading" -> new DeltaReadingTpcdsWarmupQuerySuiteProvider(),
      "delta_reading_existing" -> new DeltaReadingExistingTableWarmupQuerySuiteProvider()
    )

  private val warmupOrchestratorExecutor =
    ThreadUtils.newDaemonSingleThreadExecutor("warmupOrchestratorExecutor")
  private val warmupQueryExecutor =
    ThreadUtils.newDaemonSingleThreadExecutor("warmupQueryExecutor")

  // the main future for state keeping and handling
  private val warmupFuture: AtomicReference[java.util.concurrent.Future[Unit]] =
    new AtomicReference()

  // set to true once the warmup is cancelled; remaining suites and queries are then skipped
  protected val warmupCancelled: AtomicBoolean = new AtomicBoolean(false)

  /**
   * Do a set of initialization work to warmup the cluster to speed up user workloads
   *
   * The warmup queries run on a separate thread so that the caller is not blocked while
   * warmup is running in the background
   */
  final def startWarmupSequence(
      spark: SparkSession,
      warmupQuerySuites: Map[String, Map[String, String]]): java.util.concurrent.Future[Unit] = {

    // Save the previous provider so cleanupAfterWarmup can restore it, or unset the key if there
    // was none.
    this.existingCredentialProvider =
      Option(spark.sparkContext.hadoopConfiguration.get(CREDENTIAL_PROVIDER_KEY))
    spark.sparkContext.hadoopConfiguration.set(
      CREDENTIAL_PROVIDER_KEY, "org.apache.hadoop.fs.s3a.AnonymousAWSCredentialsProvider")
    logInfo(s"$CREDENTIAL_PROVIDER_KEY was ${this.existingCredentialProvider}, " +
      s"changed to ${spark.sparkContext.hadoopConfiguration.get(CREDENTIAL_PROVIDER_KEY)}"
    )

    // Suites run on the single orchestrator thread, so this returns at once and suites never
    // overlap.
    val future = warmupOrchestratorExecutor.submit(new Callable[Unit] {
      override def call(): Unit = executeWarmupQueries(spark, warmupQuerySuites)
    })

    warmupFuture.set(future)

    future
  }

  /**
   * Cancel the warmup
   *
   * This function is best-effort, some of the steps in the warmup might still be executed
   */
  final def cancelWarmup(): Unit = {
    // The flag is checked before each suite and each query. cancel(true) interrupts the
    // orchestrator, which is usually blocked in Await.result and then lands in the
    // InterruptedException branch.
    warmupCancelled.compareAndSet(false, true)
    if (warmupFuture.get() != null) {
      logWarning(s"cancelling the warmup future")
      warmupFuture.get().cancel(true)
    }
  }

  /**
   * Report the state of warmup
   * @return WarmupState
   */
  final def getWarmupState(): WarmupState.WarmupState = {
    if (warmupFuture.get() == null) {
      WarmupState.NOT_STARTED
    } else {
      // isDone is true after normal completion, failure or cancellation alike.
      if (warmupFuture.get().isDone) {
        // even if the warmup is cancelled, the future is still "done"
        WarmupState.FINISHED
      } else {
        WarmupState.IN_PROGRESS
      }
    }
  }

  /**
   * The main method to execute the warmup queries
   */
  private def executeWarmupQueries(
      spark: SparkSession, warmupQuerySuites: Map[String, Map[String, String]]): Unit = {
    val startTime = System.currentTimeMillis()
    // Unknown suite names are dropped here without a warning.
    val selectedWarmupQuerySuites = warmupQuerySuites
      .filterKeys(availableWarmupQueries.contains)
    logInfo(s"start running warmup queries with ${selectedWarmupQuerySuites.size} suites: " +
      s"(${selectedWarmupQuerySuites.keys.mkString(",")})")

    // Cancelled before any suite ran: return normally, so the future completes without an
    // exception.
    if (warmupCancelled.get()) {
      return
    }

    logInfo(s"Running ${selectedWarmupQuerySuites.size} warmup query suites")
    var failures: Seq[String] = Nil
    for ((querySuiteName, querySuiteConf) <- selectedWarmupQuerySuites) {
      if (warmupCancelled.get()) {
        // if the warmup is cancelled, we will skip the suite and add it to the failures
        logWarning(s"warmup is cancelled, skipping suite $querySuiteName")
        // Skipped suites count as failures, so a cancellation mid-sequence makes the future fail
        // with ExecutionException.
        failures :+= querySuiteName
      } else {
        val success = runWarmupQuerySuite(spark.sqlContext, querySuiteName, querySuiteConf)
        if (!success) {
          failures :+= querySuiteName
        }
      }
    }
    val status = if (failures.nonEmpty) "with failure" else "successfully"
    // Integer division: 2500 ms is logged as 2 seconds.
    logInfo(s"finished running warmup queries suites $status, " +
      s"took ${(System.currentTimeMillis() - startTime) / 1e3.toLong} seconds")

    if (failures.nonEmpty) {
      throw new ExecutionException(
        s"Warmup queries failed with the following suites $failures", null)
    }
  }

  private def runWarmupQuerySuite(
      sqlContext: SQLContext,
      querySuiteName: String,
      querySuiteConf: Map[String, String]): Boolean = {
    logInfo(s"start running warmup query suite $querySuiteName with conf $querySuiteConf")

    // Parsed by scala Duration, e.g. "30s" or "2m". The limit covers building the dataframes plus
    // every query in the suite. This line is outside the try, so a malformed value is thrown to
    // the caller rather than returning false.
    val timeout = Duration(querySuiteConf.getOrElse("timeout", "5s"))
    var suiteSuccessful = true

    var queryDFs: Seq[(String, DataFrame)] = Nil
    @volatile var jobGroupId = ""
    @volatile var currentDF: Option[DataFrame] = None
    // Set when the suite times out, so its remaining queries are not started.
    @volatile var suiteTimedOut = false

    try {
      Await.result(
        scala.concurrent.Future {
          try {
            queryDFs = availableWarmupQueries(querySuiteName)
                .getWarmupQueries(sqlContext, querySuiteConf)

            logInfo(s"Obtained ${queryDFs.length} dataframes for warmup query suite " +
              s"$querySuiteName")
          } catch {
            case NonFatal(e) =>
              logWarning(s"Encountered error while constructing warmup query dataframes for " +
                s"$querySuiteName", e)
              throw e
          }

          breakable {
            for ((queryName, df) <- queryDFs) {
              if (warmupCancelled.get() || suiteTimedOut) {
                break
              }
              val startTime = System.currentTimeMillis
              currentDF = Option(df)
              try {
                jobGroupId = s"warmup_$queryName"
                val jobDescription = s"Warmup query $queryName"

                // The job group is a local property of the query executor thread.
                // interruptOnCancel lets cancelJobGroup interrupt the running tasks.
                df.sparkSession.sparkContext.setJobGroup(jobGroupId, jobDescription,
                  interruptOnCancel = true)

                df.collect()
                logInfo(s"Finished warmup query $queryName, time elapsed " +
                  s"${(System.currentTimeMillis - startTime) / 1e3.toLong}s")
              } catch {
                // After a timeout the job group is cancelled but this body keeps running. The
                // cancelled collect lands here and the loop stops before the next query, so the
                // next suite's body, queued behind this one on the single warmupQueryExecutor
                // thread, waits only for the cancelled job.
                case e: SparkException if e.getMessage.contains(
                  "cancelled part of cancelled job group") =>
                  // if the job has been cancelled, we should continue to the next query
                  // instead of marking the suite as failed
                  logWarning(s"Job is cancelled", e)
              }
            }
          }
        }(ExecutionContext.fromExecutor(warmupQueryExecutor)),
        timeout
      )
    } catch {
      case _: TimeoutException =>
        logWarning(s"Timed out while waiting for suite $querySuiteName, " +
          s"current dataframe is $currentDF, cancelling $jobGroupId")
        suiteTimedOut = true
        // No-op when no query has started yet.
        currentDF.foreach(_.sparkSession.sparkContext.cancelJobGroup(jobGroupId))
        suiteSuccessful = false
      case _: InterruptedException =>
        logWarning(s"Encountered interrupt while waiting for suite $querySuiteName," +
          s"current dataframe is $currentDF, cancelling $jobGroupId")
        currentDF.foreach(_.sparkSession.sparkContext.cancelJobGroup(jobGroupId))
        suiteSuccessful = false
      case NonFatal(e) =>
        logWarning(s"Exception while running warmup query $querySuiteName, " +
          s"current dataframe is $currentDF", e)
        suiteSuccessful = false
    } finally {
      sqlContext.sparkContext.clearJobGroup()
    }
    suiteSuccessful
  }

  /**
   * Clean up operation after warmup, regardless of the result of the warmup
   */
  def cleanupAfterWarmup(spark: SparkSession, warmupStatus: WarmupState.Value): Unit = {
    // Closing the cached Hadoop filesystems means later lookups build new instances from the
    // restored configuration instead of reusing ones made with the anonymous provider.
    FileSystem.closeAll()

    DeltaLog.clearCache()
    spark.sparkContext.clearJobGroup()

    // restore the credential provider that was set before the warmup started
    if (this.existingCredentialProvider.isDefined) {
      spark.sparkContext.hadoopConfiguration.set(
        CREDENTIAL_PROVIDER_KEY, this.existingCredentialProvider.get)
      logInfo(s"$CREDENTIAL_PROVIDER_KEY is now " +
        s"${spark.sparkContext.hadoopConfiguration.get(CREDENTIAL_PROVIDER_KEY)}")
    } else {
      // No provider existed before warmup, so the key goes back to absent rather than keeping the
      // anonymous provider.
      spark.sparkContext.hadoopConfiguration.unset(CREDENTIAL_PROVIDER_KEY)
    }

    if (warmupStatus != WarmupState.Cancellation) {
      System.gc()
    }
  }

  /**
   * Clean up operation after init
   */
  def cleanupAfterInit(spark: SparkSession): Unit = {
  }

  private val preInitClasses = Seq[String](
    "org.apache.parquet.hadoop.metadata.ParquetMetadata",
    "com.nortevik.sql.transaction.tahoe.stats.DataSkippingReaderV2$",
    "org.apache.parquet.format.LogicalType"
  )

  /**
   * Do a set of initialization work to pre-initialize components on the cluster, the
   * "syntactic" warmup. It should be executed regardless of the warmup status and finish quickly
   * because it's blocking user workloads
   */
  def preInitializeComponents(spark: SparkSession): Unit = {
    val startTime = System.currentTimeMillis()
    logInfo("start pre-initialize components")

    preInitClasses.foreach { clazz =>
      try {
        // Utils.classForName initializes the class, so its static initializer runs here rather
        // than in the first user query.
        Utils.classForName(clazz)
      } catch {
        case _: ClassNotFoundException => logWarning(s"failed to pre-initialize class $clazz")
        // NoClassDefFoundError is a LinkageError, which NonFatal does not match, so it needs its
        // own case.
        case _: NoClassDefFoundError => logWarning(s"failed to pre-initialize class $clazz")
        case NonFatal(e) =>
          logWarning(s"Encountered error while pre-initializing class $clazz", e)
      }
    }

    // touching the footer cache initializes it
    CachingParquetFooterReader.cache.containsKey("")

    // For the next few, we just want them initialized - we can't cleanly warm them up otherwise
    Action.logSchema()    // Initializes `logSchema`
    SingleAction.encoder  // Initializes `encoder`
    SingleAction.addFileEncoder  // Initializes `addFileEncoder`

    /* The below lines are equivalent to `SnapshotEdge._sharedEncoder` - initializes
     * `_sharedEncoder` */
    val snapshotEdgeClass = Utils.classForName("com.nortevik.sql.transaction.tahoe.SnapshotEdge$")
    // A Scala object's singleton lives in the static MODULE$ field, so get takes null.
    val snapshotEdgeObject = snapshotEdgeClass.getField("MODULE$").get(null)
    val m = snapshotEdgeClass.getDeclaredMethod("_sharedEncoder")
    // _sharedEncoder is not accessible from here, so the reflective call must bypass access
    // checks.
    m.setAccessible(true)
    m.invoke(snapshotEdgeObject)

    val schema = StructType(StructField("f1", IntegerType, nullable = true) :: Nil)
    ArrowUtils.toArrowSchema(schema, "America/Los_Angeles")  // Initializes Arrow schema conversion

    val endTime = System.currentTimeMillis()
    logInfo(s"finished pre-initialize components, took ${(endTime - startTime) / 1000} seconds")
  }
}

object Warmup extends Logging {
  // the main warmup queries to run, different suites can have different query confs
  // this is the one place where we assign default config for each of the suites
  private val defaultWarmupQuerySuitesConfigs: Map[String, Map[String, String]] = Map[String, Map[String, String]](
    "basic" -> Map[String, String]("timeout" -> "30s"),
    "number_crunching" -> Map[String, String]("timeout" -> "2m")
  )

  // delta reading suites additionally get the base path from the spark conf
  private val deltaReadingWarmupQuerySuitesConfigs: Map[String, Map[String, String]] = Map[String, Map[String, String]](
    "delta_reading" -> Map[String, String]("timeout" -> "3m", "iterations" -> "3"),
    "delta_reading_existing" -> Map[String, String]("timeout" -> "2m")
  )

  private var nephosWarmupUtilsInstance: AtomicReference[ClusterWarmupUtils] =
    new AtomicReference[ClusterWarmupUtils]
  private var warmupCancelled: AtomicBoolean = new AtomicBoolean(false)

  /**
   * Creates the per cluster warmup utils instance
   */
  private var warmupUtilsFactory: () => ClusterWarmupUtils = () => new ClusterWarmupUtils()

  private var warmupSuites: Map[String, Map[String, String]] = _

  /**
   * Do a set of warmup work to warmup the cluster to speed up user workloads
   *
   * The warmup runs in the background, the returned future tracks its completion
   */
  def startWarmupSequence(spark: SparkSession): java.util.concurrent.Future[Unit] = {
    // This object-level flag is set by cancelWarmup even before any instance exists. In that case
    // no instance is created and the returned future is already failed.
    if (warmupCancelled.get()) {
      logWarning("warmup is cancelled before it's started")
      // return a failed future to signal the cancellation
      val future = new CompletableFuture[Unit]()
      future.completeExceptionally(
        new CancellationException("Warmup cancelled before it's started"))
      return future
    }
    // Created once and reused by later calls.
    if (nephosWarmupUtilsInstance.get() == null) {
      nephosWarmupUtilsInstance.set(warmupUtilsFactory())
    }
    val sparkConf = spark.sparkContext.getConf
    // Comma-separated and not trimmed, so "basic, number_crunching" yields " number_crunching",
    // which matches no suite.
    val warmupQueriesSuites = sparkConf.get(INDEPENDENT_WARMUP_QUERIES_SUITE)
        .map(_.split(",")).getOrElse(Array[String]())
    // Read specific setting for delta_reading warmup queries
    val deltaReadingWarmupQueriesBasePath = sparkConf.get(
      INDEPENDENT_DELTA_READING_WARMUP_QUERIES_BASEPATH.key, "")

    // Suites are resolved only on the first call. Later changes to the conf are ignored.
    if (warmupSuites == null) {
      val selectSuites = mutable.Map[String, Map[String, String]]()
      for (suiteName <- warmupQueriesSuites) {
        if (defaultWarmupQuerySuitesConfigs.contains(suiteName)) {
          selectSuites += (suiteName -> defaultWarmupQuerySuitesConfigs(suiteName))
        } else if (deltaReadingWarmupQuerySuitesConfigs.contains(suiteName)) {
          // basePath goes in first and the suite defaults are applied over it. For example,
          // delta_reading becomes basePath, timeout=3m, iterations=3. basePath is "" when the conf
          // is unset.
          val confs = mutable.Map[String, String]("basePath" -> deltaReadingWarmupQueriesBasePath)
          deltaReadingWarmupQuerySuitesConfigs(suiteName).foreach(
            elem => confs.update(elem._1, elem._2)
          )
          selectSuites += (suiteName -> confs.toMap)
        } else {
          logWarning(s"Unsupported warmup suite $suiteName")
        }
      }
      warmupSuites = selectSuites.toMap
    }
    nephosWarmupUtilsInstance.get().startWarmupSequence(spark, warmupSuites)
  }

  def cancelWarmup(): Unit = {
    warmupCancelled.set(true)
    if (nephosWarmupUtilsInstance.get() != null) {
      nephosWarmupUtilsInstance.get().cancelWarmup()
    }
  }

  /**
   * Check if the warmup is finished
   * @return WarmupState
   */
  def getWarmupState(): WarmupState.WarmupState = {
    if (nephosWarmupUtilsInstance.get() == null) {
      WarmupState.NOT_STARTED
    } else {
      nephosWarmupUtilsInstance.get().getWarmupState()
    }
  }

  /**
   * Clean up things left over after warmup
   *
   * This function should be called after warmup is finished(successfully or not)
   *
   * @return the time spent on cleanup
   */
  def cleanupAfterWarmup(spark: SparkSession, warmupStatus: WarmupState.Value): Long = {
    // Stays -1 when no instance was ever created.
    var cleanupTime = -1L
    if (nephosWarmupUtilsInstance.get() != null) {
      val startTime = System.currentTimeMillis()
      try {
        nephosWarmupUtilsInstance.get().cleanupAfterWarmup(spark, warmupStatus)
      } catch {
        // Cleanup failures are logged and not rethrown, so the timing is still returned.
        case NonFatal(e) => logWarning("failed to cleanup after warmup", e)
      } finally {
        cleanupTime = System.currentTimeMillis() - startTime
        logInfo(s"warmupQueries cleanupAfterWarmup took $cleanupTime ms")
      }
    }
    cleanupTime
  }

  /**
   * Clean up things left over after init phase
   *
   * This function should be called after the init phase is finished(successfully or not)
   */
  def cleanupAfterInit(spark: SparkSession): Unit = {
    if (nephosWarmupUtilsInstance.get() != null) {
      val startTime = System.currentTimeMillis()
      try {
        nephosWarmupUtilsInstance.get().cleanupAfterInit(spark)
      } catch {
        case NonFatal(e) => logWarning("failed to cleanup after init", e)
      } finally {
        logInfo(s"warmupQueries cleanupAfterInit took ${System.currentTimeMillis() - startTime} ms")
      }
    }
  }
}
