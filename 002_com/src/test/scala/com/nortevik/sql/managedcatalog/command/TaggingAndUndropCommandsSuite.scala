/*
 * Checks that the tag commands fill in the session's current catalog and schema on the securable
 * before handing it to the managed catalog. It also checks that undrop and the dropped-table
 * listing fail with UC_NOT_ENABLED when the catalog service is off. Tag calls land in a recording
 * managed catalog; the other tests use a plain managed catalog, or the runtime's own session
 * through SQL.
 */
package com.nortevik.sql.managedcatalog.command

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.acl.{
  SchemaSecurableIdentifier,
  SecurableIdentifier,
  TableSecurableIdentifier
}
import com.nortevik.sql.managedcatalog.{ExceptionManagedCatalog, InMemoryManagedCatalogClient}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.sql.{AnalysisException, ManagedCatalogTestSession, SparkSession}
import org.apache.spark.sql.catalyst.{SchemaIdentifier, TableIdentifier}

/**
 * SET/UNSET TAGS and UNDROP TABLE / SHOW DROPPED TABLES: the commands hand the securable or table,
 * qualified with the session's current catalog and schema, to the managed catalog.
 */
@TestInstance(Lifecycle.PER_CLASS)
class TaggingAndUndropCommandsSuite {

  /** Stops the runtime's session, which suites that build their own would otherwise be given. */
  @AfterAll
  def stopSession(): Unit = SparkSession.getDefaultSession.foreach(_.stop())

  /** The managed catalog of a cluster without Unity Catalog, recording the tag calls it gets. */
  private class RecordingManagedCatalog extends ExceptionManagedCatalog(
      new InMemoryManagedCatalogClient) {
    /**
     * One entry per call, in order: the operation (with the column name for column tags), the
     * securable as received, and the tags.
     */
    val calls = ArrayBuffer[(String, Any, Seq[String])]()

    override def setSecurableTags(securable: SecurableIdentifier, tags: Seq[String]): Unit =
      calls += (("set", securable, tags))

    override def unsetSecurableTags(securable: SecurableIdentifier, tags: Seq[String]): Unit =
      calls += (("unset", securable, tags))

    override def setColumnTags(
        table: TableSecurableIdentifier, column: String, tags: Seq[String]): Unit =
      calls += ((s"set $column", table, tags))

    override def unsetColumnTags(
        table: TableSecurableIdentifier, column: String, tags: Seq[String]): Unit =
      calls += ((s"unset $column", table, tags))
  }

  @Test
  def tagCommandsQualifyTheSecurable(): Unit = {
    val catalog = new RecordingManagedCatalog
    val spark = new ManagedCatalogTestSession(catalog)
    // main becomes the current catalog, while the schema stays default, which is what a bare table
    // name gets below.
    spark.sessionState.managedCatalogSessionCatalog.setCurrentCatalogWithoutCheck("main")
    // The table name is given as T and recorded as t, so the name arrives lower-cased.
    SetSecurableTagsCommand(TableSecurableIdentifier("s", "T"), Seq("a")).run(spark)
    // A schema securable gets only the catalog added.
    UnsetSecurableTagsCommand(SchemaSecurableIdentifier("s"), Seq("a", "b")).run(spark)
    // This one is already fully qualified and goes through unchanged.
    SetColumnTagsCommand(TableSecurableIdentifier("c", "s", "t"), "col", Seq("pii")).run(spark)
    // A bare table name gets main and default; the empty tag list is passed as it is.
    UnsetColumnTagsCommand(TableSecurableIdentifier("t"), "col", Nil).run(spark)
    assertEquals(Seq(
      ("set", TableSecurableIdentifier("main", "s", "t"), Seq("a")),
      ("unset", SchemaSecurableIdentifier(Some("main"), "s"), Seq("a", "b")),
      ("set col", TableSecurableIdentifier("c", "s", "t"), Seq("pii")),
      ("unset col", TableSecurableIdentifier("main", "default", "t"), Nil)),
      catalog.calls.toSeq)
  }

  @Test
  def undropAndShowDroppedNeedUnityCatalog(): Unit = {
    val spark = new ManagedCatalogTestSession(
      new ExceptionManagedCatalog(new InMemoryManagedCatalogClient))
    val undrop = assertThrows(classOf[AnalysisException],
      () => UndropTableCommand(Left(TableIdentifier("t", Some("s"), Some("main")))).run(spark))
    assertEquals("UC_NOT_ENABLED", undrop.getErrorClass)
    val show = assertThrows(classOf[AnalysisException],
      () => ShowDroppedTablesCommand(Some(SchemaIdentifier("s", Some("main"))), None).run(spark))
    assertEquals("UC_NOT_ENABLED", show.getErrorClass)
    // The output has 11 columns, read without running the command.
    assertEquals(11, ShowDroppedTablesCommand(None, Some(1)).output.size)
  }

  @Test
  def tagsSetThroughTheRuntimesSqlNeedUnityCatalog(): Unit = {
    // SQL parsed and run by the runtime session reaches the same refusal as the commands.
    val spark = DatabricksTestSession.getOrCreate()
    val e = assertThrows(classOf[AnalysisException],
      () => spark.sql("ALTER TABLE main.s.t SET TAGS ('a')"))
    assertEquals("UC_NOT_ENABLED", e.getErrorClass)
  }

  @Test
  def undropThroughTheRuntimesSqlNeedsUnityCatalog(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val e = assertThrows(classOf[AnalysisException], () => spark.sql("UNDROP TABLE main.s.t"))
    assertEquals("UC_NOT_ENABLED", e.getErrorClass)
  }
}
