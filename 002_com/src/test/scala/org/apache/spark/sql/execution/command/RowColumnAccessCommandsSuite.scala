/*
 * Checks the commands that set and drop column masks and row filters, both through their case
 * classes and through SQL, on the Parquet table rc_t, created once for the class. metadata fetches
 * the catalog entry again on each use, and the columnMasks and rowFilter accessors from
 * CatalogTableEdgeOps show what the commands stored. Because the table is shared, every test that
 * sets a mask or filter drops it again before it ends.
 */
package org.apache.spark.sql.execution.command

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps

import com.nortevik.sql.util.{ColumnMask, ColumnMasks, RowFilter}

/**
 * The row filter and column mask commands on a table of the session catalog.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RowColumnAccessCommandsSuite {

  private var spark: SparkSession = _
  private val t = TableIdentifier("rc_t", Some("default"))

  @BeforeAll
  def startSession(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("RowColumnAccessCommandsSuite")
      .set("spark.ui.enabled", "false"))
    // Dropping first lets the create succeed when rc_t already exists.
    spark.sql("DROP TABLE IF EXISTS rc_t")
    spark.sql("CREATE TABLE rc_t (a INT, b STRING) USING parquet")
  }

  @AfterAll
  def stopSession(): Unit = {
    spark.sql("DROP TABLE IF EXISTS rc_t")
    spark.stop()
  }

  private def metadata = spark.sessionState.catalog.getTableMetadata(t)

  @Test
  def masksAreSetReplacedAndDropped(): Unit = {
    // ColumnMask takes the column, the mask function's name parts and the extra columns passed to
    // that function.
    val maskA = ColumnMask("a", Seq("default", "mask_a"), Nil)
    AlterColumnSetColumnMaskCommand(t, maskA).run(spark)
    AlterColumnSetColumnMaskCommand(t, ColumnMask("b", Seq("mask_b"), Seq("a"))).run(spark)
    // Masks are listed in the order they were set.
    assertEquals(Some(Seq("a", "b")), metadata.columnMasks.map(_.masks.map(_.columnName)))

    val newMaskA = ColumnMask("a", Seq("mask_a2"), Nil)
    AlterColumnSetColumnMaskCommand(t, newMaskA).run(spark)
    // Setting a again replaces its mask and moves it behind b, so the order becomes b, a.
    assertEquals(Some(Seq(ColumnMask("b", Seq("mask_b"), Seq("a")), newMaskA)),
      metadata.columnMasks.map(_.masks))

    AlterColumnDropMaskCommand(t, "b").run(spark)
    // Dropping b leaves only a's mask.
    assertEquals(Some(ColumnMasks(Seq(newMaskA))), metadata.columnMasks)
    AlterColumnDropMaskCommand(t, "a").run(spark)
    // Dropping the last mask leaves None, not an empty ColumnMasks.
    assertEquals(None, metadata.columnMasks)
    // The table still reads as before.
    assertEquals(0L, spark.table("rc_t").count())
  }

  @Test
  def aRowFilterIsSetAndDroppedWithoutTouchingTheMasks(): Unit = {
    val mask = ColumnMask("b", Seq("mask_b"), Nil)
    AlterColumnSetColumnMaskCommand(t, mask).run(spark)
    val filter = RowFilter(Seq("default", "only_mine"), Seq("a"))
    AlterTableSetRowFilterCommand(t, filter).run(spark)
    assertEquals(Some(filter), metadata.rowFilter)
    assertEquals(Some(ColumnMasks(Seq(mask))), metadata.columnMasks)

    // execute with None clears the filter, which works as a drop.
    AlterTableSetRowFilterCommand.execute(spark, t, None)
    assertEquals(None, metadata.rowFilter)
    // Changing the row filter leaves the masks unchanged.
    assertEquals(Some(ColumnMasks(Seq(mask))), metadata.columnMasks)
    // Removes the mask so later tests start with none.
    AlterColumnDropMaskCommand(t, "b").run(spark)
  }

  @Test
  def sqlStatementsSetAndDropMasksAndRowFilters(): Unit = {
    // A qualified function name is kept as separate name parts, and USING COLUMNS becomes the
    // column list.
    spark.sql("ALTER TABLE rc_t ALTER COLUMN b SET MASK default.mask_b USING COLUMNS (a)")
    spark.sql("ALTER TABLE rc_t ALTER COLUMN a SET MASK mask_a")
    // A mask with no USING COLUMNS gets Nil. Masks appear in the order the statements ran.
    assertEquals(Some(ColumnMasks(Seq(ColumnMask("b", Seq("default", "mask_b"), Seq("a")),
      ColumnMask("a", Seq("mask_a"), Nil)))), metadata.columnMasks)
    // A database-qualified table name resolves to the same rc_t.
    spark.sql("ALTER TABLE default.rc_t SET ROW FILTER only_mine ON (a, b)")
    assertEquals(Some(RowFilter(Seq("only_mine"), Seq("a", "b"))), metadata.rowFilter)
    // A filter function may take no columns.
    spark.sql("ALTER TABLE rc_t SET ROW FILTER default.everyone ON ()")
    // Setting a filter replaces the one already there.
    assertEquals(Some(RowFilter(Seq("default", "everyone"), Nil)), metadata.rowFilter)

    spark.sql("ALTER TABLE rc_t DROP ROW FILTER")
    assertEquals(None, metadata.rowFilter)
    spark.sql("ALTER TABLE rc_t ALTER COLUMN b DROP MASK")
    spark.sql("ALTER TABLE rc_t ALTER COLUMN a DROP MASK")
    // Both masks are gone, so the accessor returns None.
    assertEquals(None, metadata.columnMasks)
  }

  @Test
  def aMissingTableFails(): Unit = {
    // A table with no database and no such name fails during analysis.
    assertThrows(classOf[AnalysisException],
      () => AlterTableSetRowFilterCommand.execute(spark, TableIdentifier("no_such_table"), None))
  }
}
