/*
 * JUnit tests on one single-threaded session with a warehouse that create a two-row table by SQL,
 * run the ALTER commands directly on a DeltaTableV2 built from its catalog entry, and read the
 * outcome from the log's latest metadata and version, the catalog entry or a query. A successful
 * command is expected to add one commit; a refused one must throw DeltaAnalysisException, name the
 * offending column, key or constraint, and leave the version as it was. Some commands get a
 * freshly resolved table so that they carry the catalog entry as the previous change left it,
 * while the table from creation is still used to read the log by path.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaLog}
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.connector.catalog.TableChange.ColumnPosition
import org.apache.spark.sql.types.{LongType, StringType, StructField}

/**
 * The ALTER TABLE commands on tables of the format made by SQL in a session of the runtime: each
 * change is read back from the table's log, and the catalog entry follows it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AlterDeltaTableCommandsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "AlterDeltaTableCommandsSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** A new table `name` of two rows, resolved as a statement resolves it. */
  private def newTable(name: String): DeltaTableV2 = {
    // range(1, 3) gives ids 1 and 2 with ref 10 and 20; the CREATE is version 0.
    spark.sql(s"CREATE TABLE $name USING delta AS SELECT id, id * 10 AS ref FROM range(1, 3)")
    resolve(name)
  }

  private def resolve(name: String): DeltaTableV2 = {
    val ct = spark.sessionState.catalog.getTableMetadata(TableIdentifier(name))
    // Built from the entry's location, the entry itself and the name, as a statement on the table
    // would build it.
    DeltaTableV2(spark, new Path(ct.location), Some(ct), Some(name))
  }

  /** The table's metadata as the log holds it now. */
  private def logged(table: DeltaTableV2): Metadata =
    // update() reads the latest commit, so a command just run is seen.
    DeltaLog.forTable(spark, table.path).update().metadata

  private def version(table: DeltaTableV2): Long =
    DeltaLog.forTable(spark, table.path).update().version

  @Test
  def setsAndUnsetsProperties(): Unit = {
    val table = newTable("props_t")
    // Both keys land in the log's configuration in one commit, version 1.
    AlterTableSetPropertiesDeltaCommand(table, Map("owner" -> "ops", "tier" -> "gold")).run(spark)
    assertEquals(Map("owner" -> "ops", "tier" -> "gold"), logged(table).configuration)
    assertEquals(1L, version(table))
    AlterTableUnsetPropertiesDeltaCommand(resolve("props_t"), Seq("tier"), ifExists = false)
      .run(spark)
    assertEquals(Map("owner" -> "ops"), logged(table).configuration)
    // The catalog entry's properties follow the log after the unset.
    assertEquals(Map("owner" -> "ops"),
      spark.sessionState.catalog.getTableMetadata(TableIdentifier("props_t")).properties)

    // tier is gone now, so unsetting it again without ifExists throws with the key in the message.
    val e = assertThrows(classOf[DeltaAnalysisException], () =>
      AlterTableUnsetPropertiesDeltaCommand(table, Seq("tier"), ifExists = false).run(spark))
    assertTrue(e.getMessage.contains("tier"))
    // With ifExists the missing key is ignored and the configuration stays as it was.
    AlterTableUnsetPropertiesDeltaCommand(table, Seq("tier"), ifExists = true).run(spark)
    assertEquals(Map("owner" -> "ops"), logged(table).configuration)
  }

  @Test
  def addsMovesAndDropsColumns(): Unit = {
    val table = newTable("cols_t")
    // A new column is appended after the existing ones.
    AlterTableAddColumnsDeltaCommand(table, Seq(StructField("note", StringType))).run(spark)
    assertEquals(Seq("id", "ref", "note"), logged(table).schema.fieldNames.toSeq)
    // The rows written before read the new column as NULL.
    assertEquals(2L, spark.sql("SELECT * FROM cols_t WHERE note IS NULL").count())

    val commented = StructField("note", StringType).withComment("free text")
    // The old name is given as NOTE and still matches note; the new field adds a comment and the
    // position moves the column first.
    AlterTableChangeColumnDeltaCommand(resolve("cols_t"), Nil, "NOTE", commented,
      Some(ColumnPosition.first())).run(spark)
    val schema = logged(table).schema
    assertEquals(Seq("note", "id", "ref"), schema.fieldNames.toSeq)
    assertEquals(Some("free text"), schema("note").getComment())

    // Each column to drop is a path of name parts; a top-level column is a one-part path.
    AlterTableDropColumnsDeltaCommand(resolve("cols_t"), Seq(Seq("ref"))).run(spark)
    assertEquals(Seq("note", "id"), logged(table).schema.fieldNames.toSeq)
    // Dropping ref leaves the ids of both rows readable.
    assertEquals(Seq(1L, 2L),
      spark.sql("SELECT id FROM cols_t ORDER BY id").collect().map(_.getLong(0)).toSeq)
  }

  @Test
  def columnChangesTheFilesCannotFollowFail(): Unit = {
    val table = newTable("bad_cols_t")
    val before = version(table)
    // command is by-name, so it is built and run inside assertThrows; each word must appear in the
    // message.
    def fails(command: => AlterDeltaTableCommand, words: String*): Unit = {
      val e = assertThrows(classOf[DeltaAnalysisException], () => command.run(spark))
      words.foreach(w => assertTrue(e.getMessage.contains(w), e.getMessage))
    }
    // ID clashes with the existing id even though the case differs.
    fails(AlterTableAddColumnsDeltaCommand(table, Seq(StructField("ID", LongType))), "ID")
    fails(AlterTableDropColumnsDeltaCommand(table, Seq(Seq("missing"))), "missing")
    // Dropping both columns would leave the table without any.
    fails(AlterTableDropColumnsDeltaCommand(table, Seq(Seq("id"), Seq("ref"))), "all the columns")
    // Changing id from BIGINT to STRING is refused, and the message names both types.
    fails(AlterTableChangeColumnDeltaCommand(table, Nil, "id", StructField("id", StringType),
      None), "BIGINT", "STRING")
    // Renaming through a column change is refused.
    fails(AlterTableChangeColumnDeltaCommand(table, Nil, "id", StructField("key", LongType),
      None), "renamed")
    // Replacing the columns with ref as STRING would change ref's type.
    fails(AlterTableReplaceColumnsDeltaCommand(table, Seq(StructField("ref", StringType))), "ref")
    // None of the refused commands committed anything.
    assertEquals(before, version(table))
  }

  @Test
  def aNotNullColumnCannotBeAddedToATableWithRows(): Unit = {
    val table = newTable("not_null_t")
    // A NOT NULL column would have no value in the two existing rows.
    val e = assertThrows(classOf[DeltaAnalysisException], () =>
      AlterTableAddColumnsDeltaCommand(table, Seq(StructField("note", StringType, false)))
        .run(spark))
    assertTrue(e.getMessage.contains("note"), e.getMessage)
    // The refused add left the schema unchanged.
    assertEquals(Seq("id", "ref"), logged(table).schema.fieldNames.toSeq)
  }

  @Test
  def replacesColumns(): Unit = {
    val table = newTable("replace_t")
    // id is kept and ref is replaced by the new column label.
    AlterTableReplaceColumnsDeltaCommand(table,
      Seq(StructField("id", LongType), StructField("label", StringType))).run(spark)
    assertEquals(Seq("id", "label"), logged(table).schema.fieldNames.toSeq)
    // Reading the table by name sees the new columns.
    assertEquals(Seq("id", "label"), spark.table("replace_t").columns.toSeq)
  }

  @Test
  def addsAndDropsCheckConstraints(): Unit = {
    val table = newTable("check_t")
    // The name Positive is stored lower-case in the key delta.constraints.positive.
    AlterTableAddConstraintDeltaCommand(table, "Positive", "id > 0").run(spark)
    assertEquals(Some("id > 0"), logged(table).configuration.get("delta.constraints.positive"))

    // The name taken by Positive is refused whatever its case, and the message shows the existing
    // expression.
    val taken = assertThrows(classOf[DeltaAnalysisException], () =>
      AlterTableAddConstraintDeltaCommand(table, "positive", "id > -1").run(spark))
    assertTrue(taken.getMessage.contains("id > 0"))
    // The row with id 1 does not satisfy the new constraint.
    val violated = assertThrows(classOf[DeltaAnalysisException], () =>
      AlterTableAddConstraintDeltaCommand(table, "big", "id > 1").run(spark))
    assertTrue(violated.getMessage.startsWith("1 rows"), violated.getMessage)

    AlterTableDropConstraintDeltaCommand(table, "POSITIVE", ifExists = false).run(spark)
    // The constraint was the only property, so the configuration becomes empty.
    assertEquals(Map.empty, logged(table).configuration)
    val missing = assertThrows(classOf[DeltaAnalysisException], () =>
      AlterTableDropConstraintDeltaCommand(table, "positive", ifExists = false).run(spark))
    assertTrue(missing.getMessage.contains("positive"))
    val before = version(table)
    // With ifExists a missing constraint adds no commit.
    AlterTableDropConstraintDeltaCommand(table, "positive", ifExists = true).run(spark)
    assertEquals(before, version(table))
  }

  @Test
  def setsTheLocationToAnotherTable(): Unit = {
    val table = newTable("loc_t")
    val other = newTable("loc_other_t")
    // Points loc_t's catalog entry at the directory of the other table.
    AlterTableSetLocationDeltaCommand(table, other.path.toString).run(spark)
    val moved = resolve("loc_t")
    // After resolving again, both tables lead to the same data path.
    assertEquals(DeltaLog.forTable(spark, other.path).dataPath,
      DeltaLog.forTable(spark, moved.path).dataPath)

    // An empty directory holds no table, so moving the location there is refused.
    val empty = Files.createTempDirectory("not_a_table").toFile.getPath
    assertThrows(classOf[DeltaAnalysisException],
      () => AlterTableSetLocationDeltaCommand(moved, empty).run(spark))
    // A table known only by its path, without a catalog entry, cannot have its location set.
    val byPath = DeltaTableV2(spark, moved.path)
    assertThrows(classOf[DeltaAnalysisException],
      () => AlterTableSetLocationDeltaCommand(byPath, other.path.toString).run(spark))
  }
}
