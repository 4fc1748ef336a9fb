/*
 * Returns every configuration entry it can find as rows of key, value and the executor id the
 * entry came from. run first dumps the driver's Spark and SQL settings, then, when a cluster-wide
 * dump is asked for and executors exist, runs one task per executor id to dump each executor's
 * settings. Both sides share dumpConf, which merges the Spark conf with values looked up for keys
 * found by reflecting over config holder objects, then redacts the values and hashes the classpath
 * values. collectKeys skips holder objects that cannot be loaded.
 */
package org.apache.spark.sql.execution.command

import scala.collection.mutable
import scala.reflect.runtime.universe
import scala.util.control.NonFatal
import scala.util.{Success, Try}

import org.apache.commons.codec.digest.DigestUtils

import org.apache.spark.{SparkConf, SparkEnv}
import org.apache.spark.launcher.SparkLauncher
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StringType
import org.apache.spark.util.Utils

case class ShowAllConfigsCommand(
    password: Option[String],
    clusterWideDump: Boolean = false) extends LogicalPlan with LeafRunnableCommand {

  /**
   * All three columns are strings and only key is non-nullable; executorId holds the literal
   * "driver" for rows dumped on the driver.
   */
  override val output: Seq[Attribute] = Seq(
    AttributeReference("key", StringType, nullable = false)(),
    AttributeReference("value", StringType)(),
    AttributeReference("executorId", StringType)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // If the driver dump fails it returns an empty map, so the result then has no driver rows at
    // all.
    val driverConfValues = dumpDriverConfigs(sparkSession)
      .map(entry => {
        Row(entry._1, entry._2, "driver")
      }).toSeq

    val executorConfValues =
      if (clusterWideDump && sparkSession.sparkContext.getExecutorIds().nonEmpty) {
        val sc = sparkSession.sparkContext
        // One single-element partition per executor id, so tasks can spread across executors; the
        // scheduler may still run two tasks on one executor, which is why each row takes its id
        // from SparkEnv and not from this index.
        val rdd = sc.parallelize(sc.getExecutorIds().indices, sc.getExecutorIds().size)

        // The partition's element is ignored; each task yields exactly one pair of its executor id
        // and its config map.
        val resultsByExecutorId = rdd.mapPartitions { _ =>
          val configs = dumpExecutorConfigs
          Iterator((SparkEnv.get.executorId, configs))
        }.collect()

        resultsByExecutorId.flatMap { result =>
          val executorId = result._1
          result._2.map { entry =>
            Row(entry._1, entry._2, executorId)
          }.toSeq
        }.toSeq
      } else {
        Seq.empty
      }

    // Driver rows always come before executor rows.
    driverConfValues ++ executorConfValues
  }

  /**
   * Dumps executor configs. This method should not access Spark driver side, as it will be invoked
   * in executors.
   */
  private def dumpExecutorConfigs(): Map[String, String] = {
    // Reads only executor-local state, SparkEnv's conf and the thread's active SQLConf, never the
    // driver's session.
    val sparkConf = SparkEnv.get.conf
    val sqlConf = SQLConf.get

    dumpConf(sparkConf, sqlConf).toMap
  }

  /**
   * Any non-fatal error is logged at info level and turned into an empty map, so one bad config
   * does not fail the command.
   */
  private def dumpDriverConfigs(spark: SparkSession): Map[String, String] = {
    try {
      val sparkConf = spark.sparkContext.conf
      val sqlConf = spark.sessionState.conf

      dumpConf(sparkConf, sqlConf).toMap
    } catch {
      case NonFatal(e) =>
        logInfo("Encountered error while dumping driver configs", e)
        Map.empty
    }
  }

  private def dumpConf(sparkConf: SparkConf, sqlConf: SQLConf): Array[(String, String)] = {
    // Keys whose lookup fails are dropped; toMap keeps one value per key.
    val extraConfigs = collectKeys().flatMap { key: String =>
      val valueOpt = lookupValueForKey(key, sparkConf, sqlConf)

      valueOpt match {
        case Some(value) =>
          // There is a case where config value is null - explicitly tag such case with
          // some text instead of keeping it as a null.
          if (value == null) Some(key -> "<NULL_CONFIG_VALUE>")
          else Some(key -> value)
        case None => None
      }
    }.toMap

    val baseConfigs = sparkConf.getAll
    // Array ++ Map keeps duplicates, so a key in both sources appears twice, base entry first; the
    // callers' toMap keeps the last one. For example, if "spark.app.name" is both set and a
    // discovered key, the looked-up value wins. Redaction masks values whose keys match the
    // redaction pattern in sparkConf.
    val extractedConfigs = Utils.redact(sparkConf, (baseConfigs ++ extraConfigs).toSeq).toArray

    val keysForOverlyLongValue = Set(
      SparkLauncher.DRIVER_EXTRA_CLASSPATH,
      SparkLauncher.EXECUTOR_EXTRA_CLASSPATH)

    // Each classpath value becomes "HASHED_VALUE:" plus a 64-character SHA-256 hex digest, so its
    // length is fixed but equal values still compare equal.
    extractedConfigs.map { e =>
      if (keysForOverlyLongValue.contains(e._1)) {
        // Replace the overly long value with its hash
        (e._1, s"HASHED_VALUE:${DigestUtils.sha256Hex(e._2)}")
      } else {
        e
      }
    }
  }

  private[sql] def collectKeys(): Seq[String] = {
    val extraConfigGroups: mutable.ListBuffer[Any] = mutable.ListBuffer.empty

    // Loads the Scala object of the given class name by reflection.
    def reflectScalaObject(className: String): Any = {
      // A Scala object's singleton lives in the static MODULE$ field, so get takes null as its
      // receiver; the class is initialized as it loads.
      Utils.classForName(className, true, true).getField("MODULE$").get(null)
    }

    // c is by-name and is only called inside the try, so a class-loading error raised by referring
    // to the object is caught here. A LinkageError is ignored without logging, a
    // ClassNotFoundException from reflection is logged as a warning, and any other exception
    // propagates.
    def lazyAddConfigGroup(
        c: => () => Any,
        keyModifier: String => String = s => s): Unit = {
      try {
        extraConfigGroups += c()
      } catch {
        // This case could happen when the class/object is not available and this is intended,
        // so this is both no need to log and no need to fail.
        case _: LinkageError =>
        case e: ClassNotFoundException =>
          logWarning("Could not find class", e)
      }
    }

    lazyAddConfigGroup(() => com.nortevik.sql.BehaviorChangeConf)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksProxyConf)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.EventLog)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.ML)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.Optimizer)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.Redshift)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.RemovableSlidingWindow)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.SparkAdvisor)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.SparkR)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.SQLDW)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksSQLConf.Watchdog)
    lazyAddConfigGroup(() => com.nortevik.sql.DatabricksStaticSQLConf)
    lazyAddConfigGroup(
      () => com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf)
    lazyAddConfigGroup(
      () => reflectScalaObject("org.apache.spark.sql.hive.GlueClientConstants$"))
    lazyAddConfigGroup(
      () => reflectScalaObject("org.apache.spark.sql.hive.HiveUtils$"))
    lazyAddConfigGroup(() => org.apache.spark.sql.internal.SQLConf)
    lazyAddConfigGroup(() => org.apache.spark.sql.internal.SQLConf.deprecatedSQLConfigs)
    lazyAddConfigGroup(() => org.apache.spark.sql.internal.SQLConf.removedSQLConfigs)
    lazyAddConfigGroup(() => org.apache.spark.sql.internal.SQLConf.Replaced)
    lazyAddConfigGroup(() => org.apache.spark.sql.internal.StaticSQLConf)
    lazyAddConfigGroup(
      () => com.nortevik.spark.DatabricksSparkConf)
    lazyAddConfigGroup(
      () => com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf)
    lazyAddConfigGroup(
      () => reflectScalaObject("org.apache.spark.internal.config.package$"))
    lazyAddConfigGroup(() => org.apache.spark.internal.config.Deploy)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.History)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.Kryo)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.Network)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.Python)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.R)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.Status)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.Streaming)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.Tests)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.UI)
    lazyAddConfigGroup(() => org.apache.spark.internal.config.Worker)

    // For each holder, every stable val is read, then each of those values is reflected again and
    // its "key" member read; values without a String key, such as plain constants, give nothing.
    val confKeys = extraConfigGroups
      .flatMap(extractVals)
      .map(extractValsMap)
      .flatMap(map => map.get("key") match {        // Extract key
        case Some(key: String) => Some(key)
        case _ => None
      })

    confKeys
  }

  private def lookupValueForKey(
      key: String,
      sparkConf: SparkConf,
      sqlConf: SQLConf): Option[String] = {
    // The key is routed by whether SQLConf has it registered; any exception from the lookup, such
    // as a missing entry, becomes None.
    val isSqlConfKey = SQLConf.containsConfigKey(key)

    if (isSqlConfKey) {
      Try(sqlConf.getConfString(key)) match {
        case Success(value) => Some(value)
        case _ => None
      }
    } else {
      Try(sparkConf.get(key)) match {
        case Success(value) => Some(value)
        case _ => None
      }
    }
  }

  private def extractVals(obj: Any): Seq[Any] = {
    extractValsMap(obj).values.toSeq
  }

  /**
   * Uses a runtime mirror on this class's loader and keeps only stable getters, that is vals and
   * not vars or defs. Each getter is invoked with no arguments, and the result maps member name to
   * value.
   */
  private def extractValsMap(obj: Any): Map[String, Any] = {
    val instanceMirror =
      universe.runtimeMirror(classOf[ShowAllConfigsCommand].getClassLoader).reflect(obj)

    val vals = instanceMirror.symbol.asClass.typeSignature.members.filter { s =>
      s.isTerm && s.asTerm.isGetter && s.asTerm.isStable
    }

    val valsName = vals.map(_.name.toString).toSeq
    val valsValue = vals.map(s => instanceMirror.reflectMethod(s.asMethod).apply()).toSeq

    valsName.zip(valsValue).toMap
  }
}
