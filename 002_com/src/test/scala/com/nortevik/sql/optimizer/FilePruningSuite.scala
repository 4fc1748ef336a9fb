package com.nortevik.sql.optimizer

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksSQLConf.Optimizer.{DELTA_TABLE_FILES_THRESHOLD,
  DELTA_TABLE_SIZE_THRESHOLD, DYNAMIC_FILE_PRUNING}
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.expressions.DynamicPruningSubquery

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, Join, LogicalPlan}
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._

/**
 * Dynamic file pruning, as the "FilePruning" batch of DatabricksEdge runs it: a join of a table of
 * the format with many files to a selectively filtered side gets a dynamic pruning filter on the
 * table's join key, and the join's hint of the filtering side carries the filter's id.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FilePruningSuite {

  private var spark: SparkSession = _
  private var table: String = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.getOrCreate()
    val dir = Files.createTempDirectory("file-pruning").toFile
    table = new File(dir, "t").getPath
    spark.range(2000).repartition(20).write.format("delta").save(table)
    spark.conf.set(DELTA_TABLE_FILES_THRESHOLD.key, "10")
    spark.conf.set(DELTA_TABLE_SIZE_THRESHOLD.key, "1")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def withPruning[T](f: => T): T = {
    spark.conf.set(DYNAMIC_FILE_PRUNING.key, "true")
    try f finally spark.conf.unset(DYNAMIC_FILE_PRUNING.key)
  }

  private def dim: DataFrame = spark.range(100).where("id < 3").toDF("k")

  /** The dynamic pruning filters of the plan, alone or in a conjunction of a filter. */
  private def pruningFilters(plan: LogicalPlan): Seq[DynamicPruningSubquery] = plan.collect {
    case Filter(condition, _) => condition.collect { case d: DynamicPruningSubquery => d }
  }.flatten

  @Test
  def theLargeTableIsPrunedByTheFilteredSide(): Unit = withPruning {
    val fact = spark.read.format("delta").load(table)
    val small = dim
    val pruned = fact.join(small, fact("id") === small("k")).queryExecution.optimizedPlan
    val filters = pruningFilters(pruned)
    assertEquals(1, filters.size)
    val filter = filters.head
    assertEquals(Seq("id"), filter.pruningKey.references.toSeq.map(_.name))
    assertTrue(filter.buildQuery.isEmpty)
    // The first filter of its id is kept only where it can reuse the broadcast.
    assertTrue(filter.onlyInBroadcast)
    val join = pruned.collectFirst { case j: Join => j }.get
    assertEquals(Some(filter.buildQueryId), join.hint.rightHint.flatMap(_.dynamicPruningFilterId))
    // The filter sits on the table's side only.
    assertTrue(pruningFilters(join.right).isEmpty)
  }

  @Test
  def nothingIsPrunedWhenOffOrBelowTheThresholds(): Unit = {
    val fact = spark.read.format("delta").load(table)
    val small = dim
    val plan = fact.join(small, fact("id") === small("k")).queryExecution.optimizedPlan
    assertSame(plan, FilePruning(plan))
    withPruning {
      spark.conf.set(DELTA_TABLE_FILES_THRESHOLD.key, "100")
      try assertTrue(pruningFilters(FilePruning(plan)).isEmpty)
      finally spark.conf.set(DELTA_TABLE_FILES_THRESHOLD.key, "10")
    }
  }

  @Test
  def anUnfilteredSideDoesNotPrune(): Unit = withPruning {
    val all = spark.range(100).toDF("k")
    val fact = spark.read.format("delta").load(table)
    val plan = fact.join(all, fact("id") === all("k")).queryExecution.optimizedPlan
    assertTrue(pruningFilters(FilePruning(plan)).isEmpty)
  }
}
