/*
 * Starts a Spark session, runs a warm-up sequence under a timeout, and then keeps the driver
 * alive. main loads a configuration map by reflection, builds the session from it and calls
 * performWarmupQueries. That method waits on the future returned by startWarmupSequence and turns
 * each kind of failure into a WarmupState. Its finally block always hands that state to
 * cleanupAfterWarmup, logs both timings, sets the shared warm-up-done flag and dumps the traced
 * configuration accesses.
 */
package com.nortevik.spark.warmup

import java.io.{PrintWriter, StringWriter}
import java.util.concurrent.{CancellationException, TimeUnit}

import scala.concurrent.duration.Duration
import scala.util.control.NonFatal

import org.apache.spark.{SparkConf, SparkException}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.util.WarmupUtils
import com.nortevik.sql.util.WarmupConfigAccessTracingWriter
import com.nortevik.spark.warmup.Warmup.{cancelWarmup, cleanupAfterWarmup, startWarmupSequence}

/**
 * The main entry point for Warm Up job
 */
object SparkWarmUpApplication extends Logging {

  /**
   * Perform warmup queries
   */
  private def performWarmupQueries(spark: SparkSession): Unit = {
    val warmupStartTime = System.currentTimeMillis()
    val future = startWarmupSequence(spark)
    // The timeout is read as whole seconds, with a default of "300". A value that is not an
    // integer throws here, before the try block, so no cleanup runs in that case.
    val warmupTimeout = spark.sparkContext.getConf
      .get(DatabricksSparkConf.AioaLazyConfigConf.INDEPENDENT_WARMUP_QUERIES_TIMEOUT.key, "300")
      .toInt
    logInfo(s"Warmup timeout is $warmupTimeout seconds")
    // The status stays Success unless one of the catch branches below replaces it, and the finally
    // block reads whatever value it ends with.
    var warmupStatus = WarmupState.Success
    var blob = ""
    try {
      ThreadUtils.awaitResult(future, Duration(warmupTimeout, TimeUnit.SECONDS))
    } catch {
      // A SparkException whose cause is a CancellationException is treated as a cancellation. A
      // null cause fails the isInstanceOf test, so that exception is recorded as a Failure.
      case e: SparkException =>
        // warmup job is canceled because we assign the cluster to a user
        if (e.getCause.isInstanceOf[CancellationException]) {
          logWarning("Warmup is cancelled, likely because cluster is assigned "
            + "before warmup can be finished")
          warmupStatus = WarmupState.Cancellation
        } else {
          logWarning("Encountered spark error during warmup", e)
          warmupStatus = WarmupState.Failure
          blob = e.getMessage
        }
      case e: CancellationException =>
        logWarning("Warmup is cancelled, likely because cluster is assigned "
          + "before warmup can be finished")
        warmupStatus = WarmupState.Cancellation
      // This is the only branch that calls cancelWarmup. awaitResult only stops waiting, so
      // without this call the future's work would keep running.
      case e: java.util.concurrent.TimeoutException =>
        cancelWarmup()
        logWarning(s"Warmup times out after $warmupTimeout")
        warmupStatus = WarmupState.Timeout
      // NonFatal does not match fatal throwables, so those propagate out of the method after the
      // finally block has run.
      case NonFatal(e) =>
        logWarning("Encountered other error during warmup", e)
        warmupStatus = WarmupState.Failure
        blob = convertThrowableToString(e)
    } finally {
      // Timing is taken after cleanup, so warmupTimeTaken also includes cleanupTimeTaken.
      val cleanupTimeTaken = cleanupAfterWarmup(spark, warmupStatus)
      val warmupTimeTaken = System.currentTimeMillis() - warmupStartTime
      logInfo(s"Warm-up time: $warmupTimeTaken ms, clean-up time: $cleanupTimeTaken ms")
      // The configuration accesses traced during warm-up are written out once it is done.
      WarmupUtils.isWarmUpDone.set(true)
      WarmupConfigAccessTracingWriter.dumpTracing()
    }
  }

  /**
   * Returns the throwable's full printed stack trace as text, or an empty string for null.
   */
  private def convertThrowableToString(t: Throwable): String = {
    if (t == null) {
      ""
    } else {
      val stringWriter = new StringWriter()
      t.printStackTrace(new PrintWriter(stringWriter))
      stringWriter.toString
    }
  }

  private def loadBranchConf(): Map[String, String] = {
    val projectConfClassName = "com.nortevik.conf.trusted.ProjectConf"
    val projectClassName = "com.nortevik.backend.common.util.Project"
    val typeSafeConfigClassName = "com.typesafe.config.Config"
    val projectDriverClassName = "com.nortevik.backend.common.util.Project$Driver$"
    val configFactoryClassName = "com.typesafe.config.ConfigFactory"
    val driverConfClassName = "com.nortevik.backend.daemon.driver.DriverConf"
    val sparkConfUtilsClassName = "com.nortevik.backend.daemon.util.SparkConfUtils"
    val ctxIdClassName = "com.nortevik.backend.common.rpc.ExecutionInternals$SparkContextId"

    // Every class is looked up by name at run time. A missing class or method throws, is caught
    // below and yields an empty map, so the session then starts with only its default
    // configuration.
    try {
      // scalastyle:off classforname
      val projectConfClass = Class.forName(projectConfClassName)
      val typeSafeConfigClass = Class.forName(typeSafeConfigClassName)
      val loadLocalConfigMethod = projectConfClass.getMethod(
        "loadLocalConfig", Class.forName(projectClassName),
        typeSafeConfigClass, classOf[Boolean], classOf[String])
      loadLocalConfigMethod.setAccessible(true)

      val projectDriverClass = Class.forName(projectDriverClassName)
      val configFactoryClass = Class.forName(configFactoryClassName)
      val emptyMethod = configFactoryClass.getMethod("empty")
      // loadLocalConfig is invoked as a static method (null receiver) with a new driver instance,
      // an empty config, false, and a home directory taken from the environment with a fallback.
      val typeSafeConfigInstance = loadLocalConfigMethod.invoke(null,
        projectDriverClass.newInstance.asInstanceOf[AnyRef], emptyMethod.invoke(null),
        Boolean.box(false), sys.env.getOrElse("DB_HOME", "/databricks/"))

      val driverConfClass = Class.forName(driverConfClassName)
      val driverConfInstance = driverConfClass.getConstructor(typeSafeConfigClass)
        .newInstance(typeSafeConfigInstance)
      val sparkConfUtilsClass = Class.forName(sparkConfUtilsClassName)
      val ctxIdClazz = Class.forName(ctxIdClassName)
      val getSparkConfMapMethod = sparkConfUtilsClass.getMethod(
        "getSparkConfMap", driverConfClass, ctxIdClazz, classOf[String])
      getSparkConfMapMethod.setAccessible(true)
      val ctxIdInstance = ctxIdClazz.getConstructor(classOf[Long])
        .newInstance(Long.box(-1))

      // Generic types are erased, so this cast to Map[String, String] is not checked at run time.
      getSparkConfMapMethod.invoke(null, driverConfInstance.asInstanceOf[AnyRef],
        ctxIdInstance.asInstanceOf[AnyRef], "/mnt/readonly/dbr.conf")
        .asInstanceOf[Map[String, String]]
    } catch {
      case NonFatal(e) =>
        logError("Failed to load spark-branch.conf", e)
        Map.empty[String, String]
    }
    // scalastyle:on classforname
  }

  def main(args: Array[String]): Unit = {
    val sparkConfMap: Map[String, String] = loadBranchConf()
    val sparkConf = new SparkConf()
    // An empty map from a failed load adds nothing to the SparkConf.
    sparkConf.setAll(sparkConfMap)
    val spark = SparkSession.builder.config(sparkConf)
      .appName("Spark warm-up")
      .getOrCreate()
    performWarmupQueries(spark)
    // Sleeping for Long.MaxValue milliseconds keeps the driver and its session running after
    // warm-up, so spark.stop runs only if the sleep ever returns.
    Thread.sleep(Long.MaxValue)
    spark.stop()
  }
}
