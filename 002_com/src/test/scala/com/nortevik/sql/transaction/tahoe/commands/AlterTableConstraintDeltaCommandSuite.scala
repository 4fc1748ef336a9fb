/*
 * JUnit tests on one single-threaded session with a warehouse that add and drop primary key,
 * foreign key and CHECK constraints, both through ALTER TABLE statements and by running the add
 * and drop commands directly. The add and drop helpers resolve the table anew each time, so every
 * command gets the catalog entry that the previous one left, and constraints reads its
 * tableConstraints back. Refusals are checked by exception type and message: a taken name, an
 * unknown name, an ambiguous foreign-key match and a table of another format.
 */
package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.catalyst.plans.logical.{
  ForeignKeyTableConstraint,
  NamedTableConstraint,
  PrimaryKeyTableConstraint,
  TableConstraint
}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.schema.InvariantViolationException
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaErrors}
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.NoSuchConstraintException
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps

/**
 * ALTER TABLE ADD/DROP CONSTRAINT on tables of the format made by SQL in a session of the
 * runtime: the constraints are kept with the tables in the session catalog.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AlterTableConstraintDeltaCommandSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse(
      "local[1]", "AlterTableConstraintDeltaCommandSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def newTable(name: String): String = {
    // One row, id 1 and ref 2.
    spark.sql(s"CREATE TABLE $name USING delta AS SELECT 1L AS id, 2L AS ref")
    name
  }

  /** The table as a statement resolves it: with its catalog entry as it is now. */
  private def resolve(name: String): DeltaTableV2 = {
    val ct = spark.sessionState.catalog.getTableMetadata(TableIdentifier(name))
    DeltaTableV2(spark, new Path(ct.location), Some(ct), Some(name))
  }

  private def constraints(name: String): Set[TableConstraint] =
    spark.sessionState.catalog.getTableMetadata(TableIdentifier(name)).tableConstraints

  private def add(table: String, c: TableConstraint): Unit =
    // Resolving here gives the command the catalog entry as the previous command left it.
    AlterTableAddTableConstraintDeltaCommand(resolve(table), c).run(spark)

  private def drop(table: String, c: TableConstraint, ifExists: Boolean = false): Unit =
    // Called without ifExists, an unknown constraint throws.
    AlterTableDropTableConstraintDeltaCommand(resolve(table), c, ifExists, cascade = false)
      .run(spark)

  @Test
  def constraintStatementsOfTheSessionRunTheCommands(): Unit = {
    val table = newTable("stmt_t")
    val parent = newTable("stmt_parent")
    // The qualified and the unqualified forms name the same table.
    spark.sql(s"ALTER TABLE default.$table ADD CONSTRAINT pk PRIMARY KEY (id)")
    spark.sql(s"ALTER TABLE $table ADD CONSTRAINT fk FOREIGN KEY (ref) REFERENCES $parent (id)")
    assertEquals(Set(PrimaryKeyTableConstraint("pk", Seq("id")),
      ForeignKeyTableConstraint("fk", Seq("ref"), TableIdentifier(parent), Seq("id"))),
      constraints(table))
    spark.sql(s"ALTER TABLE $table DROP CONSTRAINT pk")
    // The foreign key is dropped by its child column instead of its name.
    spark.sql(s"ALTER TABLE $table DROP FOREIGN KEY (ref)")
    assertEquals(Set.empty, constraints(table))
  }

  @Test
  def checkConstraintStatementsGuardTheWritesOfTheTable(): Unit = {
    val table = newTable("stmt_check")
    spark.sql(s"ALTER TABLE $table ADD CONSTRAINT positive CHECK (id > 0)")
    val violation = assertThrows(classOf[InvariantViolationException],
      () => spark.sql(s"INSERT INTO $table VALUES (-1L, 0L)"))
    assertTrue(violation.getMessage.startsWith("CHECK constraint positive (id > 0) violated"))
    spark.sql(s"ALTER TABLE $table DROP CONSTRAINT positive")
    // After the drop the same row is accepted; the count of 2 is the first row plus this one.
    spark.sql(s"INSERT INTO $table VALUES (-1L, 0L)")
    assertEquals(2L, spark.table(table).count())
  }

  @Test
  def constraintStatementsOnOtherTablesAreRefused(): Unit = {
    spark.sql("CREATE TABLE stmt_parquet USING parquet AS SELECT 1L AS id")
    // The analyzer hands on the check rule's error with the plan added to it.
    val e = assertThrows(classOf[AnalysisException],
      () => spark.sql("ALTER TABLE stmt_parquet ADD CONSTRAINT pk PRIMARY KEY (id)"))
    // The message field leaves out the plan that getMessage adds, so it matches the plain error
    // text.
    assertEquals(DeltaErrors.constraintNotOnDeltaTableException("Add").getMessage, e.message)
  }

  @Test
  def addsAndDropsAPrimaryKey(): Unit = {
    val table = newTable("pk_t")
    val pk = PrimaryKeyTableConstraint("pk", Seq("id"))
    add(table, pk)
    assertEquals(Set(pk), constraints("pk_t"))
    // A primary key is dropped by its kind, whatever columns the statement names.
    drop(table, PrimaryKeyTableConstraint("other", Seq("ref")))
    assertEquals(Set.empty, constraints("pk_t"))
  }

  @Test
  def addingASecondConstraintOfTheSameNameFails(): Unit = {
    val table = newTable("dup_t")
    add(table, PrimaryKeyTableConstraint("c1", Seq("id")))
    // The name c1 is taken by a primary key, so a foreign key of the same name is refused.
    val e = assertThrows(classOf[DeltaAnalysisException],
      () => add(table, ForeignKeyTableConstraint("c1", Seq("ref"), TableIdentifier("pk_t"),
        Seq("id"))))
    assertTrue(e.getMessage.contains("c1"))
  }

  @Test
  def aCheckConstraintInTheTablePropertiesBlocksTheName(): Unit = {
    val table = resolve(newTable("check_t"))
    val metadata = table.deltaLog.update().metadata
    // A copy of the metadata with a CHECK in its configuration; it is never committed, only given
    // to the lookup.
    val withCheck = metadata.copy(configuration = Map("delta.constraints.positive" -> "id > 0"))
    // The lookup finds the CHECK under the name Positive despite the case, and returns its
    // expression; the command's own constraint x plays no part in it.
    assertEquals(Some("id > 0"), AlterTableAddTableConstraintDeltaCommand(table,
      NamedTableConstraint("x")).getConstraintWithName(table, "Positive", withCheck, spark))
  }

  @Test
  def droppingAnUnknownConstraint(): Unit = {
    val table = newTable("unknown_t")
    // Without ifExists an unknown name throws NoSuchConstraintException.
    assertThrows(classOf[NoSuchConstraintException],
      () => drop(table, NamedTableConstraint("missing")))
    // With ifExists the unknown name is ignored and nothing changes.
    drop(table, NamedTableConstraint("missing"), ifExists = true)
    assertEquals(Set.empty, constraints("unknown_t"))
  }

  @Test
  def foreignKeysMatchOnChildColumns(): Unit = {
    val table = newTable("fk_t")
    val fk1 = ForeignKeyTableConstraint("fk1", Seq("ref"), TableIdentifier("p1"), Seq("id"))
    val fk2 = ForeignKeyTableConstraint("fk2", Seq("ref"), TableIdentifier("p2"), Seq("id"))
    // fk1 and fk2 share the child column ref; only fk3 is on id.
    val fk3 = ForeignKeyTableConstraint("fk3", Seq("id"), TableIdentifier("p3"), Seq("id"))
    Seq(fk1, fk2, fk3).foreach(add(table, _))
    val e = assertThrows(classOf[AnalysisException],
      () => drop(table, ForeignKeyTableConstraint("any", Seq("ref"), null, Nil)))
    assertTrue(e.getMessage.contains("MULTIPLE_MATCHING_CONSTRAINTS"))
    // Only fk3 is on id, so this drop removes it alone.
    drop(table, ForeignKeyTableConstraint("any", Seq("id"), null, Nil))
    assertEquals(Set(fk1, fk2), constraints("fk_t"))
    // By name, fk2 alone goes even though fk1 shares its child column.
    drop(table, NamedTableConstraint("fk2"))
    assertEquals(Set(fk1), constraints("fk_t"))
  }
}
