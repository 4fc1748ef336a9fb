/*
 * Exercises Aether planning in local sessions: InsertMetadataSubplans wraps a supported scan in
 * TryRunAether, pairing an Aether plan (AetherScan fed by AetherListFiles through
 * RebalancePartitions) with the unchanged Spark plan. AetherOperators turns these logical nodes
 * into exec nodes, and ChooseAetherOrSparkPlan keeps one side, falling back to Spark unless
 * FORCE_AETHER makes an unsupported plan throw AetherNotSupportedException. Further tests check
 * the exec nodes' protos, the native page checksum hand-off and delta file listing by log replay.
 */
package com.nortevik.aether.experimental

import java.nio.file.Files

import com.google.protobuf.ByteString
import org.apache.hadoop.fs.Path
import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{DataFrame, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{Filter, RebalancePartitions}
import org.apache.spark.sql.execution.{CollectLimitExec, FilterExec}
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.functions.sum
import org.apache.spark.unsafe.Platform

import com.nortevik.aether.AetherNotSupportedException
import com.nortevik.photon.{NativePageCRCVerification, PhotonMetricsManager,
  PhotonParquetFileScanExec, PhotonTestSession}
import com.nortevik.photon.proto.{ExecNode, PhotonFileScanInputData}
import com.nortevik.sql.DatabricksSQLConf.{AETHER_ENABLED, FORCE_AETHER, PHOTON_ENABLED}
import com.nortevik.sql.serialization.marshalling.{MarshallingContextImpl, SQLMetric}
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaTableUtils}
import com.nortevik.sql.transaction.tahoe.files.TahoeLogFileIndexEdge

/**
 * Aether planning as the sessions of the start join it: the metadata subplans the optimizer
 * inserts, the strategy that plans them, the choice between the Aether and the Spark plan, and
 * the protos of the Aether nodes.
 */
class AetherPlanningSuite {

  /**
   * Adaptive execution is off so executedPlan is the operator tree itself rather than an adaptive
   * wrapper, which the isInstanceOf and collectFirst checks below depend on.
   */
  private def withSession(settings: (String, String)*)(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession("local[1]",
      Seq("spark.sql.adaptive.enabled" -> "false", AETHER_ENABLED.key -> "true") ++ settings: _*)(f)

  /** A directory of Parquet files with columns `a` and `b`, partitioned by `p` if asked. */
  private def parquetDir(spark: SparkSession, partitioned: Boolean): String = {
    // The target is a not-yet-existing child of a fresh temp directory, because Spark's default
    // save mode fails when the output path already exists.
    val dir = Files.createTempDirectory("aether").resolve("t").toString
    // Written by Spark: the stand-in native engine returns no rows.
    spark.conf.set(AETHER_ENABLED.key, "false")
    spark.conf.set(PHOTON_ENABLED.key, "false")
    val df = spark.range(4).selectExpr("id AS a", "id * 10 AS b", "id % 2 AS p")
    if (partitioned) df.write.partitionBy("p").parquet(dir) else df.write.parquet(dir)
    // Both flags go back on, so a test calling this helper then plans with AETHER_ENABLED and
    // PHOTON_ENABLED on until it changes them.
    spark.conf.set(PHOTON_ENABLED.key, "true")
    spark.conf.set(AETHER_ENABLED.key, "true")
    dir
  }

  private def relationOf(df: DataFrame): LogicalRelation =
    df.queryExecution.analyzed.collectFirst { case l: LogicalRelation => l }.get

  @Test
  def aQueryOverParquetGetsItsAetherPlanBesideSparks(): Unit = withSession() { spark =>
    val dir = parquetDir(spark, partitioned = false)
    val optimized = spark.read.parquet(dir).where("a > 1").queryExecution.optimizedPlan

    // A val pattern: if the optimized root is not TryRunAether it throws MatchError and fails the
    // test; otherwise it binds the Aether and Spark sides.
    val TryRunAether(aetherPlan, sparkPlan) = optimized
    assertTrue(sparkPlan.collectFirst { case l: LogicalRelation => l }.isDefined,
      sparkPlan.toString)
    val scan = aetherPlan.collectFirst { case s: AetherScan => s }.get
    assertTrue(aetherPlan.isInstanceOf[Filter], aetherPlan.toString)
    assertEquals(Seq("a", "b", "p"), scan.output.map(_.name))
    // The scan's input must be AetherListFiles repartitioned on its path and start columns, or the
    // destructuring throws MatchError.
    val RebalancePartitions(keys, listing: AetherListFiles, _) = scan.child
    assertEquals(Seq("path", "start"), keys.map(_.asInstanceOf[Attribute].name))
    assertEquals(NativeFileReader.metadataSchema.fieldNames.toSeq, listing.output.map(_.name))
  }

  @Test
  def plansAetherCannotRunKeepTheirSparkPlan(): Unit = withSession() { spark =>
    val dir = parquetDir(spark, partitioned = false)
    val query = spark.read.parquet(dir).where("a > 1").queryExecution.analyzed
    val rule = new InsertMetadataSubplans()

    // With Aether off the rule must return the very same instance, which assertSame checks by
    // reference.
    spark.conf.set(AETHER_ENABLED.key, "false")
    assertSame(query, rule(query))
    spark.conf.set(AETHER_ENABLED.key, "true")

    // A command, and a scan of a format Aether does not read.
    val command = spark.sql("SHOW TABLES").queryExecution.analyzed
    assertSame(command, rule(command))
    val csvDir = Files.createTempDirectory("aether").resolve("c").toString
    // PHOTON_ENABLED goes off for the csv write and stays off for the rest of this test.
    spark.conf.set(PHOTON_ENABLED.key, "false")
    spark.range(2).write.csv(csvDir)
    val csv = spark.read.csv(csvDir).queryExecution.analyzed
    assertEquals(csv, rule(csv))

    // FORCE_AETHER turns the quiet fallback for the csv scan into an AetherNotSupportedException.
    spark.conf.set(FORCE_AETHER.key, "true")
    assertThrows(classOf[AetherNotSupportedException], () => rule(csv))
  }

  @Test
  def theStrategyPlansTheAetherNodesOnlyWithAetherOn(): Unit = withSession() { spark =>
    val dir = parquetDir(spark, partitioned = false)
    val TryRunAether(aetherPlan, sparkPlan) =
      spark.read.parquet(dir).queryExecution.optimizedPlan
    val scan = aetherPlan.collectFirst { case s: AetherScan => s }.get
    val listing = aetherPlan.collectFirst { case l: AetherListFiles => l }.get

    // AetherOperators maps TryRunAether, AetherScan and AetherListFiles each to the exec type
    // checked here, and returns Nil for Spark's own plan.
    assertTrue(AetherOperators(TryRunAether(aetherPlan, sparkPlan)).head
      .isInstanceOf[TryRunAetherExec])
    assertTrue(AetherOperators(scan).head.isInstanceOf[AetherScanExec])
    assertTrue(AetherOperators(listing).head.isInstanceOf[AetherFileListingExec])
    assertEquals(Nil, AetherOperators(sparkPlan))

    // With Aether off the strategy declines even an AetherScan.
    spark.conf.set(AETHER_ENABLED.key, "false")
    assertEquals(Nil, AetherOperators(scan))
  }

  @Test
  def aScanAetherCannotRunRunsSparksPlan(): Unit = withSession() { spark =>
    val dir = parquetDir(spark, partitioned = false)
    // The strategy that DatabricksEdge's session state lists among its planning strategies.
    spark.experimental.extraStrategies = Seq(AetherOperators)
    val df = spark.read.parquet(dir)
    // The Photon stage compiler, among the session's columnar rules, makes the Aether scan of
    // Parquet files a Photon scan.
    val compiled = spark.sessionState.columnarRules
      .foldLeft(df.queryExecution.sparkPlan)((plan, rule) => rule.preColumnarTransitions(plan))
    // The root must still be TryRunAetherExec after these rules, or the pattern throws MatchError.
    val TryRunAetherExec(aetherPlan, _) = compiled
    assertTrue(aetherPlan.collectFirst { case s: AetherPhotonParquetFileScanExec => s }.isDefined,
      aetherPlan.toString)
    val executed = df.queryExecution.executedPlan

    // The Aether plan is all Photon's (its file listing's exchange a Photon shuffle), which the
    // stand-in engine cannot run, so Spark's plan runs.
    assertTrue(executed.collectFirst { case t: TryRunAetherExec => t }.isEmpty, executed.toString)
    // Its scan is Photon's, whose stand-in engine returns no rows.
    assertTrue(executed.collectFirst { case s: PhotonParquetFileScanExec => s }.isDefined,
      executed.toString)
    // Collecting checks that the chosen Spark plan runs to completion; its rows are not asserted.
    df.collect()

    // A new DataFrame is read because df's executed plan is already built and kept; with
    // FORCE_AETHER the fallback is refused during planning.
    spark.conf.set(FORCE_AETHER.key, "true")
    assertThrows(classOf[AetherNotSupportedException],
      () => spark.read.parquet(dir).queryExecution.executedPlan)
  }

  @Test
  def aQueryAetherCanRunReturnsItsRowsThroughRunAether(): Unit = withSession() { spark =>
    val dir = parquetDir(spark, partitioned = false)
    // Photon off, the sessions' default: no node of the Aether plan carries a Photon tag.
    spark.conf.set(PHOTON_ENABLED.key, "false")
    // Input rows are a = 0..3, b = 10a, p = a % 2; a > 0 keeps a = 1, 2, 3, so p = 0 sums 20 and p
    // = 1 sums 10 + 30 = 40.
    val df = spark.read.parquet(dir).where("a > 0").groupBy("p").agg(sum("b"))
    val executed = df.queryExecution.executedPlan

    // With PHOTON_ENABLED off, planning keeps the Aether side, leaving RunAetherExec at the root.
    assertTrue(executed.isInstanceOf[RunAetherExec], executed.toString)
    assertEquals(Seq((0L, 20L), (1L, 40L)),
      df.collect().map(r => (r.getLong(0), r.getLong(1))).toSeq.sorted)
    // The engine reports the values of the plan's metrics onto the nodes that own them.
    val filter = executed.collectFirst { case f: FilterExec => f }.get
    // The filter's numOutputRows metric id keys the aggregated values; 3 is the count of rows with
    // a > 0, given as a string and as the list of reported values.
    val filtered = filter.metrics("numOutputRows").id
    assertEquals(("3", Seq(3L)), AetherMetricsUtils.aggregateMetrics(df.queryExecution)(filtered))
    // The same value is also attached to the FilterExec under its profiling metrics tag.
    assertEquals(Seq(Seq(3L)),
      filter.getTagValue(SQLMetric.PROFILING_SQL_METRICS_TAG).get.map(_.values))
  }

  @Test
  def collectingNodesKeepTheSparkPlanEvenWithoutAPhotonTag(): Unit =
    withSession(AETHER_ENABLED.key -> "false") { spark =>
      // Both plans are made with Aether off, so they are plain Spark physical plans; the limit
      // plan's root is CollectLimitExec.
      val range = spark.range(3).queryExecution.sparkPlan
      val limit = spark.range(3).limit(1).queryExecution.sparkPlan
      assertTrue(limit.isInstanceOf[CollectLimitExec], limit.toString)
      spark.conf.set(AETHER_ENABLED.key, "true")
      // With Aether back on, a TryRunAetherExec whose Aether side is the CollectLimitExec still
      // resolves to its Spark side, returned as the same instance.
      assertSame(range, ChooseAetherOrSparkPlan(TryRunAetherExec(limit, range)))
    }

  @Test
  def theFileListingSendsThePartitionsItsFiltersKeep(): Unit = withSession() { spark =>
    // p = id % 2 writes two partition directories, p=0 and p=1.
    val dir = parquetDir(spark, partitioned = true)
    val aetherPlan = spark.read.parquet(dir).where("p = 1").queryExecution.optimizedPlan
      .asInstanceOf[TryRunAether].aetherPlan
    val listing = aetherPlan.collectFirst { case l: AetherListFiles => l }.get
    // The exec is built directly from the listing's fields so its proto can be inspected without
    // running a query.
    val exec = AetherFileListingExec(
      listing.relation, listing.output, listing.partitionFilters, listing.logicalRelation)

    val proto = exec.protoPlan(new MarshallingContextImpl(false, true), new PhotonMetricsManager)
    assertEquals(ExecNode.Tag.AETHER_LIST_FILES, proto.getTag)
    val roots = proto.getAetherListFiles.getRootPathsList
    assertEquals(1, roots.size)
    // The filter p = 1 prunes the roots to the single p=1 directory, and the exec reports one
    // partition.
    assertTrue(roots.get(0).getPath.getValue.endsWith("p=1"), roots.toString)
    assertEquals(1, exec.aetherNumPartitions)
  }

  @Test
  def theScanReaderFollowsTheFileFormat(): Unit = withSession() { spark =>
    val dir = parquetDir(spark, partitioned = false)
    val ctx = new MarshallingContextImpl(false, true)
    val parquet = relationOf(spark.read.parquet(dir)).relation.asInstanceOf[HadoopFsRelation]
    val reader = AetherScanExec.createProtoFileReader(
      parquet, parquet.dataSchema, parquet.dataSchema, ctx)
    assertTrue(reader.hasParquet)
    // The required schema here is the full data schema: a, b and p, since p is an ordinary column
    // in this unpartitioned write.
    assertEquals(3, reader.getRequiredSchema.getFieldsCount)

    val csvDir = Files.createTempDirectory("aether").resolve("c").toString
    spark.conf.set(PHOTON_ENABLED.key, "false")
    spark.range(2).write.csv(csvDir)
    val csv = relationOf(spark.read.csv(csvDir)).relation.asInstanceOf[HadoopFsRelation]
    // A csv relation gets no reader: building one throws AetherNotSupportedException.
    assertThrows(classOf[AetherNotSupportedException],
      () => AetherScanExec.createProtoFileReader(csv, csv.dataSchema, csv.dataSchema, ctx))
  }

  @Test
  def scanInputDataComesBackFromItsProto(): Unit = withSession() { _ =>
    // The file partitions are opaque bytes; the check is only that they come back unchanged under
    // plan id 3.
    val bytes = Array[Byte](1, 2, 3)
    val proto = PhotonFileScanInputData.newBuilder()
      .setSparkPlanId(3)
      .setFilePartitions(ByteString.copyFrom(bytes))
      .build()
    val input = AetherPhotonFileScanExec.inputDataFromProto(
      proto, new MarshallingContextImpl(false, true), new Configuration())
    assertArrayEquals(bytes, input.getScanInputData(3).getSerializedFilePartition)
  }

  @Test
  def pageChecksumsFromNativeMemoryGoToTheCollector(): Unit = {
    // Four native buffers of two longs each, passed in order with an entry count of 2; the
    // assertions read checksums 11 and 12 from the first buffer and uncompressed size 300 from the
    // third.
    val values = Seq(Seq(11L, 12L), Seq(100L, 200L), Seq(150L, 300L), Seq(5L, 6L))
    val pointers = values.map { longs =>
      // 8 bytes per long, written at offsets 0 and 8 with a null base object, which makes the
      // address absolute.
      val ptr = Platform.allocateMemory(8L * longs.size)
      longs.zipWithIndex.foreach { case (v, i) => Platform.putLong(null, ptr + 8L * i, v) }
      ptr
    }
    try {
      NativePageCRCVerification.addPageCRCEntries(
        "file:/f.parquet", 2, pointers(0), pointers(1), pointers(2), pointers(3))
      val entries = org.apache.parquet.hadoop.util.ParquetCRCCollectorUtils
        .getPageEntries("file:/f.parquet")
      assertEquals(Seq(11L, 12L), Seq(entries.get(0).crc, entries.get(1).crc))
      assertEquals(300L, entries.get(1).uncompressedSize)
      // Entries are keyed by file path; removing them leaves the collector empty for that file.
      NativePageCRCVerification.removeAllPageCRCEntriesForFile("file:/f.parquet")
      assertTrue(org.apache.parquet.hadoop.util.ParquetCRCCollectorUtils
        .getPageEntries("file:/f.parquet").isEmpty)
    } finally {
      // Memory from allocateMemory is off the heap and not garbage-collected, so every buffer is
      // freed even when an assertion fails.
      pointers.foreach(Platform.freeMemory)
    }
  }

  @Test
  def aDeltaScanListsItsFilesByReplayingTheLog(): Unit = withSession() { spark =>
    val dir = Files.createTempDirectory("aether").resolve("d").toString
    spark.conf.set(AETHER_ENABLED.key, "false")
    spark.conf.set(PHOTON_ENABLED.key, "false")
    // Two commits, 3 rows then 2 appended, so the snapshot holds at least two data files.
    spark.range(3).write.format("delta").save(dir)
    spark.range(3, 5).write.format("delta").mode("append").save(dir)
    val deltaLog = DeltaLog.forTable(spark, dir)
    val snapshot = deltaLog.update()
    // The analyzed scan's file index is swapped for a TahoeLogFileIndexEdge pinned to that
    // snapshot before the rule runs.
    val scan = DeltaTableUtils.replaceFileIndex(
      spark.read.format("delta").load(dir).queryExecution.analyzed,
      TahoeLogFileIndexEdge(spark, deltaLog, deltaLog.dataPath, snapshot))
    spark.conf.set(AETHER_ENABLED.key, "true")

    val TryRunAether(aetherPlan, _) = new InsertMetadataSubplans()(scan)
    val metadataSubplan = aetherPlan.collectFirst { case s: AetherScan => s.child }.get
    // Run by Spark here: with Aether on, its own scans of the log would get Aether plans too.
    spark.conf.set(AETHER_ENABLED.key, "false")
    val listed = DatasetEdge.ofRows(spark, metadataSubplan).collect()
      .map(r => new Path(r.getAs[String]("path")).getName).toSet
    // Files are compared by their last path component, so only the set of file names must match
    // the snapshot's.
    assertEquals(snapshot.allFiles.collect().map(f => new Path(f.path).getName).toSet, listed)
  }
}
