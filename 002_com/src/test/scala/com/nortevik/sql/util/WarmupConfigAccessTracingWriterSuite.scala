/*
 * Starts a warehouse session with an extra setting whose key names a password, puts hand-made
 * tracing records into the global tracer map, and calls dumpTracing. With tracing on and warm-up
 * marked done, the dump should write one new Delta table in warmup_config_tracing with a row per
 * kept access. It should redact the sensitive value and empty the tracer map. With tracing off it
 * writes nothing and leaves the map as is. The tracing flag and tracers are global, so both are
 * reset after each test.
 */
package com.nortevik.sql.util

import org.junit.jupiter.api.{AfterAll, AfterEach, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.spark.util.WarmupUtils
import com.nortevik.spark.util.warmupaudit.{ObjectAccessTracer, TracingRecord,
  WarmupConfigAccessTracingUtils}
import com.nortevik.sql.DatabricksTestSession
import org.apache.spark.sql.SparkSession

/**
 * The dump, once warm-up is done, of the configuration accesses traced during it: one row a
 * traced call into a Delta table of the warmup_config_tracing database.
 */
@TestInstance(Lifecycle.PER_CLASS)
class WarmupConfigAccessTracingWriterSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]",
      "WarmupConfigAccessTracingWriterSuite", "spark.my.password" -> "hunter2")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @AfterEach
  def stopTracing(): Unit = {
    WarmupConfigAccessTracingUtils.tracingEnabled = false
    WarmupConfigAccessTracingUtils.clearTracers()
  }

  private def record(
      className: String,
      method: String,
      args: Seq[AnyRef],
      returnVal: Any,
      isInternalCall: Boolean = false): TracingRecord =
    // Every record uses id 1, the key the tracer is stored under, plus the current thread's stack
    // trace.
    TracingRecord(className, "1", method, args.toArray, null, returnVal,
      Thread.currentThread().getStackTrace, isInternalCall)

  private def traced(records: TracingRecord*): Unit = {
    val tracer = new ObjectAccessTracer(null)
    records.foreach(tracer.recordInvocation)
    // Registering under id 1 puts the records where the writer reads them.
    WarmupConfigAccessTracingUtils.tracerMap.put("1", tracer)
  }

  /**
   * Lists the tables of warmup_config_tracing, or nothing if the writer has not yet created the
   * database.
   */
  private def dumpedTables: Seq[String] =
    if (spark.catalog.databaseExists("warmup_config_tracing")) {
      spark.catalog.listTables("warmup_config_tracing").collect().map(_.name).toSeq
    } else {
      Nil
    }

  @Test
  def theAccessesTracedDuringWarmUpAreWrittenOnceItIsDone(): Unit = {
    WarmupConfigAccessTracingUtils.tracingEnabled = true
    // Both the tracing flag and the warm-up done flag are set so that the dump writes.
    WarmupUtils.isWarmUpDone.set(true)
    traced(
      record("org.apache.spark.SparkConf", "get", Seq("spark.app.name"), "warmup"),
      record("org.apache.spark.SparkConf", "get", Seq("spark.my.password"), "hunter2"),
      record("org.apache.spark.sql.internal.SQLConf", "getConfString",
        Seq("spark.sql.warehouse.dir"), "/w"),
      // A SQL setting that is not static is left out, as is a call made inside the object.
      record("org.apache.spark.sql.internal.SQLConf", "getConfString",
        Seq("spark.sql.shuffle.partitions"), "200"),
      record("org.apache.spark.SparkConf", "get", Seq("spark.app.name"), "warmup",
        isInternalCall = true),
      record("java.lang.Object", "hashCode", Nil, Int.box(1)))
    WarmupConfigAccessTracingWriter.dumpTracing()

    val table = dumpedTables.filter(_.startsWith("warmup_config_accesses_")) match {
      case Seq(name) => s"warmup_config_tracing.$name"
      case names => fail(s"one dump table expected, found $names")
    }
    val rows = spark.table(table).collect()
      .map(r => (r.getAs[String]("key"), r.getAs[String]("returnVal"),
        r.getAs[String]("effectiveReturnVal")))
      .toSet
    // Of six records, the non-static SQL setting and the internal call are dropped, leaving four
    // rows: the app name, the password key, the warehouse dir and the hashCode call.
    assertEquals(4, rows.size)
    // The effective value is what the session holds now, the app name it was started with, not the
    // traced return value.
    assertTrue(rows.contains(("spark.app.name", "warmup", "WarmupConfigAccessTracingWriterSuite")))
    assertTrue(rows.exists { case (key, value, effective) =>
      key == "spark.my.password" && !value.contains("hunter2") && !effective.contains("hunter2")
    }, rows.toString)
    assertTrue(rows.exists(_._1 == "spark.sql.warehouse.dir"))
    // The hashCode call has no key, so its key and effective value are null and its return value 1
    // is written as a string.
    assertTrue(rows.contains((null, "1", null)))
    assertTrue(WarmupConfigAccessTracingUtils.tracerMap.isEmpty)
  }

  @Test
  def nothingIsWrittenWhenTracingIsOff(): Unit = {
    traced(record("org.apache.spark.SparkConf", "get", Seq("spark.app.name"), "warmup"))
    val before = dumpedTables
    WarmupConfigAccessTracingWriter.dumpTracing()
    assertEquals(before, dumpedTables)
    assertFalse(WarmupConfigAccessTracingUtils.tracerMap.isEmpty)
  }
}
