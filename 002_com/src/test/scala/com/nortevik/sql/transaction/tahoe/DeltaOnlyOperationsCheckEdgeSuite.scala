/*
 * Tests a check that allows adding or dropping constraints only on Delta tables, and foreign keys
 * only when the parent table is Delta as well. Each plan is built on an `UnresolvedTable` in
 * `default`, run through the session analyzer so that the table resolves, and then passed to the
 * check. The check either returns without error or throws `DeltaAnalysisException`. Table names
 * include `nanoTime`, so repeated runs in the shared session catalog do not clash.
 */
package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.catalyst.plans.logical.{ForeignKeyTableConstraint, NamedTableConstraint,
  PrimaryKeyTableConstraint, TableConstraint}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.UnresolvedTable
import org.apache.spark.sql.catalyst.plans.logical.{AddTableConstraint, DropTableConstraint,
  LogicalPlan}

/**
 * Constraints added to or dropped from tables: [[DeltaOnlyOperationsCheckEdge]] lets them through
 * on Delta tables only, and foreign keys only when their parent table is a Delta table too.
 */
class DeltaOnlyOperationsCheckEdgeSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("DeltaOnlyOperationsCheckEdgeSuite")
    .set("spark.ui.enabled", "false"))

  /**
   * The format prefix and `nanoTime` keep names unique in the shared catalog; `saveAsTable`
   * creates a 3-row table in that format.
   */
  private def newTable(spark: SparkSession, format: String): String = {
    val name = s"${format}_c_${System.nanoTime()}"
    spark.range(3).write.format(format).saveAsTable(name)
    name
  }

  /**
   * The check needs a resolved table to know its format, so each plan goes through the analyzer
   * first.
   */
  private def analyzed(spark: SparkSession, plan: LogicalPlan): LogicalPlan =
    spark.sessionState.analyzer.execute(plan)

  private def add(spark: SparkSession, table: String, c: TableConstraint): LogicalPlan =
    analyzed(spark, AddTableConstraint(UnresolvedTable(Seq("default", table), "ADD CONSTRAINT", None), c))

  /**
   * Always drops the constraint named "pk"; with `ifExists`, it does not matter whether that
   * constraint exists.
   */
  private def drop(spark: SparkSession, table: String): LogicalPlan = analyzed(spark,
    DropTableConstraint(UnresolvedTable(Seq("default", table), "DROP CONSTRAINT", None),
      NamedTableConstraint("pk"), ifExists = true))

  @Test
  def constraintsAreOnlyForDeltaTables(): Unit = {
    val spark = session()
    val check = DeltaOnlyOperationsCheckEdge(spark)
    val delta = newTable(spark, "delta")
    val parquet = newTable(spark, "parquet")
    val pk = PrimaryKeyTableConstraint("pk", Seq("id"))

    // On a Delta table, both add and drop pass without error.
    check(add(spark, delta, pk))
    check(drop(spark, delta))
    val addError = assertThrows(classOf[DeltaAnalysisException], () => check(add(spark, parquet, pk)))
    // The add error must equal the message built for "Add" exactly; the drop error below is
    // checked only by its prefix.
    assertEquals(DeltaErrors.constraintNotOnDeltaTableException("Add").getMessage,
      addError.getMessage)
    val dropError = assertThrows(classOf[DeltaAnalysisException], () => check(drop(spark, parquet)))
    assertTrue(dropError.getMessage.startsWith("Drop constraint"), dropError.getMessage)
  }

  @Test
  def foreignKeysNeedADeltaParent(): Unit = {
    val spark = session()
    val check = DeltaOnlyOperationsCheckEdge(spark)
    val child = newTable(spark, "delta")
    val deltaParent = TableIdentifier(newTable(spark, "delta"), Some("default"))
    val parquetParent = TableIdentifier(newTable(spark, "parquet"), Some("default"))
    def fk(parent: TableIdentifier) = ForeignKeyTableConstraint("fk", Seq("id"), parent, Seq("id"))

    // A Delta parent is accepted.
    check(add(spark, child, fk(deltaParent)))
    // A foreign key without a parent table is not checked further.
    check(add(spark, child, fk(null)))
    // A Parquet parent fails, even though the child table is Delta.
    assertThrows(classOf[DeltaAnalysisException], () => check(add(spark, child, fk(parquetParent))))
  }
}
