/*
 * Collects the config reads recorded by warmup tracers and saves them as one Delta table.
 * dumpTracing runs only when tracing is enabled and at least one tracer exists, and it expects
 * warmup to be finished. It flattens each tracer's non-internal invocation history and pairs each
 * Hadoop, Spark or static SQL config read with the value the key has now in the active session.
 * appendRecord turns each record into a MethodAccess row with string fields and redacted values.
 * The tracers are cleared after a write attempt, whether it succeeded or failed.
 */
package com.nortevik.sql.util

import java.text.SimpleDateFormat
import java.util.Locale

import scala.collection.mutable.ListBuffer
import scala.util.control.NonFatal

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.sql.acl.CheckPermissions
import com.nortevik.spark.util.WarmupUtils
import com.nortevik.spark.util.warmupaudit.WarmupConfigAccessTracingUtils
import com.nortevik.spark.util.warmupaudit.ObjectAccessTracer
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.CallSiteEdge.CallSite
import org.apache.spark.SparkContext
import org.apache.spark.SparkConf
import org.apache.spark.SparkContextEdge._
import com.nortevik.spark.util.warmupaudit.TracingRecord

object WarmupConfigAccessTracingWriter extends Logging {

  def dumpTracing(): Unit = {
    if (WarmupConfigAccessTracingUtils.tracingEnabled &&
        !WarmupConfigAccessTracingUtils.tracerMap.isEmpty) {
      val sparkSession = SparkSession.active
      val sc = sparkSession.sparkContext
      // The effective values read below are meant to reflect the configuration as it stands after
      // warmup, so reaching here before warmup completes fails the assertion.
      assert(WarmupUtils.isWarmUpDone.get)
      val effectiveHadoopConf = sc.hadoopConfiguration
      val effectiveSparkConf = sc.getConf
      val effectiveSqlConf = SQLConf.get

      val allRecords: ListBuffer[MethodAccess] = ListBuffer()
      // flatten all records across all tracers, and add details like effective return value etc
      WarmupConfigAccessTracingUtils.tracerMap.values().forEach { tracer: ObjectAccessTracer =>
          val records = tracer.getInvocationHistory
          // remove internal calls
          records.filterNot(_.isInternalCall).foreach { r =>
            // Branch order matters: a class name containing "configuration" is matched first, and
            // only get calls with a key take this path. Other calls on such objects fall through
            // to the later checks or to the null-key branch.
            if (r.objectClassName.toLowerCase(Locale.ROOT).contains("configuration") &&
                r.method.contains("get") &&
                r.args.nonEmpty) {
              // Hadoop job config
              val args = r.args
              val key = args(0).toString
              val effectiveReturnValue = effectiveHadoopConf.get(key)
              appendRecord(allRecords, r, tracer.creationSite, key, effectiveReturnValue)
            } else if (r.objectClassName.toLowerCase(Locale.ROOT).contains("sparkconf") &&
                r.args.nonEmpty) {
              // spark conf
              val args = r.args
              val key = args(0).toString
              // An unset Spark key gives an empty string instead of throwing.
              val effectiveReturnValue = effectiveSparkConf.get(key, "")
              appendRecord(allRecords, r, tracer.creationSite, key, effectiveReturnValue)
            } else if (r.objectClassName.toLowerCase(Locale.ROOT).contains("sqlconf") &&
                r.args.nonEmpty) {
              // sql conf
              val args = r.args
              val key = args(0).toString
              // Only static SQL keys produce a row. Reads of non-static SQL keys are dropped
              // entirely, not recorded with a null key.
              if (SQLConf.isStaticConfigKey(key)) {
                val effectiveReturnValue = try {
                  effectiveSqlConf.getConfString(key)
                } catch {
                  // getConfString throws for a key with no value and no default, which is recorded
                  // as an empty string.
                  case _: NoSuchElementException => ""
                }
                appendRecord(allRecords, r, tracer.creationSite, key, effectiveReturnValue)
              }
            } else {
              // in other cases, give null key and value, and doesn't capture effectiveReturnValue
              appendRecord(
                allRecords, r, tracer.creationSite,
                key = null, effectiveReturnVal = null)
            }
          }
      }
      logInfo(s"access list size ${allRecords.size}")
      if (allRecords.nonEmpty) {
        try {
          // The millisecond suffix keeps table names from two dumps in the same second apart.
          val timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SS")
            .format(System.currentTimeMillis())
          val clusterId = effectiveSparkConf
            .get(DatabricksSparkConf.Profiler.CLUSTER_ID)
            .getOrElse("null")
          val runtimeVersion = effectiveSparkConf.getOption(
            "spark.databricks.clusterUsageTags.sparkVersion") map { version: String =>
            // Custom build strings are reduced to the text between "__" and "-snapshot-". If the
            // pattern does not match, "not_found" is used, and plain versions pass through
            // unchanged.
            if (version.contains("custom")) {
              // custom dbr version looks like
              // 10.x-snapshot-scala2.12__ubuntu-bionic-hirsute-old-mitigation
              // --7d804a2-8a9bcdc private preview
              val pattern = "__(.*)-snapshot-.*scala".r
              val tagMaybe = pattern.findFirstMatchIn(version) map { m =>
                m.group(1)
              }
              tagMaybe.getOrElse("not_found")
            } else {
              version
            }
          }
          // Dashes and dots are replaced only inside the table part, so the database dot stays.
          // For example, version "12.2.x" and cluster "c-1" give
          // warmup_config_tracing.warmup_config_accesses_12_2_x_c_1_<timestamp>.
          val tablename =
            s"warmup_config_tracing.${
              s"warmup_config_accesses_${runtimeVersion.getOrElse("dbr_version_not_set")}_${
                clusterId
              }_$timestamp"
                .replace("-", "_").replace(".", "_")}"
          // scalastyle:off databricks.sql.DenyNakedDirectQueryAccess
          CheckPermissions.trusted {
            sparkSession.sql("CREATE DATABASE IF NOT EXISTS warmup_config_tracing")
            val df = sparkSession.createDataFrame(allRecords)
            df.write.format("delta").saveAsTable(tablename)
            df
          }
          // scalastyle:on databricks.sql.DenyNakedDirectQueryAccess
          logInfo(s"successfully write config access history during warmup under $tablename")
        } catch {
          case NonFatal(e) =>
            logWarning("Encountered error when writing access history", e)
        } finally {
          // The tracers are cleared only when there were records to write.
          WarmupConfigAccessTracingUtils.clearTracers()
          logInfo(s"Cleared tracers")
        }
      }
    }
  }

  private def appendRecord(
      accessList: ListBuffer[MethodAccess],
      record: TracingRecord,
      creationSite: CallSite,
      key: String,
      effectiveReturnVal: String): Unit = {
    val defaultReturnVal = safeToString(record.defaultReturnVal)
    val returnVal = record.returnVal match {
      case null => "null"
      // Array results are joined with ";" using String.valueOf, so Array("a", null) becomes
      // "a;null".
      case os: Array[Object] => os.map(safeToString).mkString(";")
      case o => o.toString
    }
    val argsStr = record.args map safeToString
    // Only the first 30 stack frames are kept, one per line, which bounds the size of each row.
    val stackTraceVal = record.stacktrace.toSeq.take(30).mkString("\n")
    // redact value for key that might contain sensitive information
    val conf: SparkConf = SparkContext.getActive.get.getConf
    // The redactor is bound to this record's key, which is null for calls outside the three config
    // branches. It is then applied to the default, actual and effective values alike.
    val valueRedactor = WarmupUtils.redactValueForKey(conf, key) _

    accessList.append(
      MethodAccess(
        record.objectClassName,
        record.objectId,
        record.method,
        argsStr,
        key,
        valueRedactor(defaultReturnVal),
        valueRedactor(returnVal),
        stackTraceVal,
        record.isInternalCall,
        valueRedactor(effectiveReturnVal),
        if (creationSite != null) creationSite.longForm else "null"))
  }

  /**
   * String.valueOf turns a null into "null" instead of throwing, unlike calling toString on it.
   */
  private def safeToString(obj: Any): String = {
    String.valueOf(obj)
  }
}
