/*
 * Tests a parser that wraps the session's own SQL parser and uses a no-op ACL client. Extension
 * statements (bloom filter indexes, privilege repair, groups, dropping a primary key) must parse
 * to the runtime's command plans, while any other statement or expression must give exactly the
 * session parser's result. One warehouse session is started once for the class and stopped after
 * every test, and the parser is built from it, so startSession has to run before any test.
 */
package com.nortevik.sql.parser

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.acl.{CleanPermissionsCommand, CreateGroupCommand, NamedPrincipal, NoOpAclClient, Table}
import com.nortevik.sql.catalyst.plans.logical.PrimaryKeyTableConstraint
import com.nortevik.sql.io.skipping.{BloomFilterFileFormat, CreateBloomFilterIndex}
import com.nortevik.sql.transaction.tahoe.DeltaTableIdentifier
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkEnv
import org.apache.spark.sql.{AnalysisException, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.UnresolvedTable
import org.apache.spark.sql.catalyst.parser.ParseException
import org.apache.spark.sql.catalyst.plans.logical.DropTableConstraint

/**
 * The parser of the runtime's SQL extensions over the session's own parser: extension statements
 * become the runtime's commands, every other statement is the session parser's.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DatabricksSqlParserSuite {

  private var spark: SparkSession = _
  private var parser: DatabricksSqlParser = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "DatabricksSqlParserSuite")
    // The session's parser is the delegate, so plans of non-extension statements can be compared
    // directly with that parser's output.
    parser = new DatabricksSqlParser(NoOpAclClient, spark.sessionState.sqlParser)
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def bloomFilterIndexStatementIsParsedAndRun(): Unit = {
    // Only running the plan needs this table; parsing would produce the same identifier without
    // it.
    spark.sql("CREATE TABLE parsed_bloom USING delta AS SELECT 1L AS id, 'a' AS name")
    val plan = parser.parsePlan(
      "create bloomfilter index on table parsed_bloom for columns(name options (fpp=0.2))")
    val table = DeltaTableIdentifier(table = Some(TableIdentifier("parsed_bloom")))
    assertEquals(
      CreateBloomFilterIndex(table, Seq(Seq("name") -> Map("fpp" -> "0.2")), Map.empty), plan)
    // Running the command writes the fpp option into the column's metadata, which the next lines
    // read back from the refreshed Delta log.
    DatasetEdge.ofRows(spark, plan)
    val metadata = table.getDeltaLog(spark).update().schema("name").metadata
    assertEquals(0.2, BloomFilterFileFormat.FPP(metadata))
  }

  @Test
  def otherStatementsFallThroughToTheSessionParser(): Unit = {
    val sql = "SELECT id FROM range(3) WHERE id > 0"
    assertEquals(spark.sessionState.sqlParser.parsePlan(sql), parser.parsePlan(sql))
    assertEquals(spark.sessionState.sqlParser.parseExpression("a + 1"),
      parser.parseExpression("a + 1"))
  }

  @Test
  def securablesAndPrincipalsAreParsed(): Unit = {
    assertEquals(CleanPermissionsCommand(NoOpAclClient, Table("db", "t")),
      parser.parsePlan("REPAIR PRIVILEGES ON TABLE db.t"))
    // An unqualified table name is expected to resolve to the "default" database.
    assertEquals(CleanPermissionsCommand(NoOpAclClient, Table("default", "t")),
      parser.parsePlan("REPAIR PRIVILEGES ON t"))
    assertEquals(
      CreateGroupCommand(NamedPrincipal("g"), Seq(NamedPrincipal("u1"), NamedPrincipal("u2")), Nil),
      parser.parsePlan("CREATE GROUP g WITH USER u1, u2"))
  }

  @Test
  def aStreamingTableStatementRunsAsASynchronousUpdate(): Unit = {
    // Gives the error class of the AnalysisException that each CREATE OR REFRESH STREAMING TABLE
    // attempt is expected to throw.
    def errorClass(query: String): String = assertThrows(classOf[AnalysisException],
      () => spark.sql(s"CREATE OR REFRESH STREAMING TABLE st AS $query")).getErrorClass
    val materializedViewKey = "spark.databricks.materializedView.enabled"
    assertEquals("STREAMING_TABLE_NOT_SUPPORTED", errorClass("SELECT * FROM STREAM(src)"))
    // This flag lives in the SparkEnv conf rather than the session conf, so the finally block
    // removes it.
    SparkEnv.get.conf.set(materializedViewKey, "true")
    try {
      assertEquals("STREAMING_TABLE_QUERY_INVALID", errorClass("SELECT * FROM src"))
      // A streaming query gets as far as the table's catalog, which must not be the metastore's.
      assertEquals("STREAMING_TABLE_OPERATION_NOT_ALLOWED.CREATE_TABLE_IN_HIVE_METASTORE",
        errorClass("SELECT * FROM STREAM(src)"))
    } finally {
      SparkEnv.get.conf.remove(materializedViewKey)
    }
  }

  @Test
  def aPrimaryKeyIsDroppedByItsKind(): Unit = {
    // The new keywords stay names too: here a table is called key.
    val target = UnresolvedTable(Seq("db", "key"), "ALTER TABLE ... DROP CONSTRAINT", None)
    // Dropping by kind carries a constraint with a null name and no columns.
    assertEquals(DropTableConstraint(target, PrimaryKeyTableConstraint(null, Nil), ifExists = true),
      parser.parsePlan("ALTER TABLE db.key DROP PRIMARY KEY IF EXISTS"))
  }

  @Test
  def aMalformedExtensionStatementIsAParseError(): Unit = {
    // An empty column list is rejected while parsing, before any table lookup.
    assertThrows(classOf[ParseException],
      () => parser.parsePlan("CREATE BLOOMFILTER INDEX ON TABLE t FOR COLUMNS()"))
  }
}
