/*
 * Applies the format's analysis rule and its unsupported-operations check to plans parsed or
 * resolved in a shared session, then executes the rewritten plans to check their effect. parsed
 * yields an unresolved plan and analyzed a fully resolved one. insert builds an already-resolved
 * INSERT statement for a catalog table. read builds the relation a path read starts from. ids,
 * operations and location read back a table's rows, history and catalog path.
 */
package com.nortevik.sql.transaction.tahoe

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.DescribeDeltaHistory
import com.nortevik.sql.transaction.tahoe.sources.DeltaDataSource
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.analysis.EliminateSubqueryAliases
import org.apache.spark.sql.catalyst.plans.logical.{AppendData, InsertIntoStatement, LogicalPlan,
  OverwriteByExpression}
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation

/**
 * The table format's analysis rule and its check of unsupported operations, applied to plans of a
 * session of the runtime: INSERT INTO and INSERT OVERWRITE of tables of the format commit through
 * their log, reads at a version read that version's snapshot, and partition commands and other
 * operations that the format does not support fail on its tables only.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeltaAnalysisSuite {

  /**
   * Shared by all tests through the per-class lifecycle; catalog tables created here stay in its
   * default database for the whole class.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "DeltaAnalysisSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def parsed(statement: String): LogicalPlan =
    spark.sessionState.sqlParser.parsePlan(statement)

  /**
   * Runs every analyzer rule, so the operations check sees resolved plans, as it would in a query.
   */
  private def analyzed(statement: String): LogicalPlan =
    spark.sessionState.analyzer.execute(parsed(statement))

  /** INSERT of `query` into the catalog table `name`, as the analyzer resolves the statement. */
  private def insert(name: String, query: String, overwrite: Boolean): InsertIntoStatement =
    // The target is the table's analyzed plan with subquery aliases stripped, with no partition
    // spec and no column list, so the rule sees the catalog relation directly.
    InsertIntoStatement(
      EliminateSubqueryAliases(spark.table(name).queryExecution.analyzed),
      Map.empty, Nil, spark.sql(query).queryExecution.analyzed, overwrite,
      ifPartitionNotExists = false)

  private def ids(table: String): Seq[Long] =
    // Sorted, so the assertions do not depend on the order of files.
    spark.table(table).collect().map(_.getLong(0)).toSeq.sorted

  private def operations(dir: String): Seq[String] =
    // Takes column 2 of each history row, the column the tests compare with operation names; the
    // history comes newest first.
    DescribeDeltaHistory(Some(dir), None).history(spark).map(_.getString(2))

  private def location(name: String): String =
    spark.sessionState.catalog.getTableMetadata(
      spark.sessionState.sqlParser.parseTableIdentifier(name)).location.getPath

  @Test
  def insertIntoATableCommitsThroughItsLog(): Unit = {
    spark.sql("CREATE TABLE ins_t USING delta AS SELECT id FROM range(3)")
    val rule = new DeltaAnalysis(spark)

    // The rule swaps the target for a V2 relation over the table that keeps its catalog table and
    // qualified identifier.
    val append = rule(insert("ins_t", "SELECT 7L AS id", overwrite = false))
    val table = append.asInstanceOf[InsertIntoStatement].table
    table match {
      case DataSourceV2Relation(t: DeltaTableV2, _, _, _, _) =>
        assertEquals(Some("`spark_catalog`.`default`.`ins_t`"), t.tableIdentifier)
        assertTrue(t.catalogTable.isDefined)
      case other => fail(s"not the table's V2 relation: $other")
    }
    // A second analysis then turns an appending insert into AppendData, and an overwriting one
    // into OverwriteByExpression at 249.
    assertTrue(spark.sessionState.analyzer.execute(append).isInstanceOf[AppendData])
    // Building the Dataset executes the command, which commits to the table's log.
    DatasetEdge.ofRows(spark, append)
    assertEquals(Seq(0L, 1L, 2L, 7L), ids("ins_t"))

    val overwrite = rule(insert("ins_t", "SELECT 9L AS id", overwrite = true))
    assertTrue(spark.sessionState.analyzer.execute(overwrite).isInstanceOf[OverwriteByExpression])
    DatasetEdge.ofRows(spark, overwrite)
    assertEquals(Seq(9L), ids("ins_t"))
    // Newest first: the overwrite, the append, then the CREATE TABLE AS SELECT at version 0.
    assertEquals(Seq("WRITE", "WRITE", "CREATE TABLE AS SELECT"), operations(location("ins_t")))
  }

  @Test
  def insertIntoAPathOfTheFormat(): Unit = {
    val dir = Files.createTempDirectory("delta-path").toFile.getPath
    spark.range(2).write.format("delta").save(dir)
    // The rule works on the unresolved plan: a backquoted absolute path under the delta name
    // becomes the table's V2 relation with that path.
    val rewritten = new DeltaAnalysis(spark)(parsed(s"INSERT INTO delta.`$dir` SELECT 5L"))
    rewritten.asInstanceOf[InsertIntoStatement].table match {
      case DataSourceV2Relation(t: DeltaTableV2, _, _, _, _) => assertEquals(dir, t.path.toString)
      case other => fail(s"not the table's V2 relation: $other")
    }
    DatasetEdge.ofRows(spark, rewritten)
    assertEquals(Seq(0L, 1L, 5L),
      spark.read.format("delta").load(dir).collect().map(_.getLong(0)).toSeq.sorted)

    // A name of another data source, or a relative path, is left for the other rules.
    val parquet = parsed(s"INSERT INTO parquet.`$dir` SELECT 5L")
    // Both plans come back equal to the input, so the rule leaves them unchanged.
    assertEquals(parquet, new DeltaAnalysis(spark)(parquet))
    val relative = parsed("INSERT INTO delta.`rel/dir` SELECT 5L")
    assertEquals(relative, new DeltaAnalysis(spark)(relative))
  }

  @Test
  def createsATableNamedByItsPathInThatDirectory(): Unit = {
    // The directory t does not exist yet; CREATE TABLE under the path creates it.
    val dir = Files.createTempDirectory("delta-create").resolve("t").toString
    spark.sql(s"CREATE TABLE delta.`$dir` (id BIGINT) USING delta")
    spark.sql(s"INSERT INTO delta.`$dir` VALUES (1), (2)")
    assertEquals(Seq(1L, 2L),
      spark.read.format("delta").load(dir).collect().map(_.getLong(0)).toSeq.sorted)
  }

  @Test
  def setTablePropertiesOfAPathOfTheFormat(): Unit = {
    val dir = Files.createTempDirectory("delta-props").toFile.getPath
    spark.range(2).write.format("delta").save(dir)
    // The tahoe name resolves a path table just as delta does.
    spark.sql(
      s"ALTER TABLE tahoe.`$dir` SET TBLPROPERTIES ('delta.isolationLevel' = 'Serializable')")
    assertEquals(Some("Serializable"), DeltaLog.forTable(spark, dir).update()
      .metadata.configuration.get("delta.isolationLevel"))
    // Reversed to oldest first: the initial write, then the property change.
    assertEquals(Seq("WRITE", "SET TBLPROPERTIES"), operations(dir).reverse)
  }

  /** The relation that a read of the table at `dir` with `options` starts from. */
  private def read(dir: String, options: (String, String)*): LogicalRelation =
    // A LogicalRelation over the format's data source for the path, with the options of a
    // time-travel read if any are given.
    LogicalRelation(new DeltaDataSource().createRelation(spark.sqlContext,
      Map("path" -> dir) ++ options))

  @Test
  def readsAtAVersionReadItsSnapshot(): Unit = {
    val dir = Files.createTempDirectory("delta-tt").toFile.getPath
    spark.range(2).write.format("delta").save(dir)
    // The overwrite replaces column id with extra, so versions 0 and 1 differ in schema as well as
    // rows.
    spark.range(10, 13).toDF("extra").write.format("delta").mode("overwrite").save(dir)
    val rule = new DeltaAnalysis(spark)

    // versionAsOf 0 gives the snapshot before the overwrite: ids 0 and 1, under the column name
    // id.
    val atZero = rule(read(dir, "versionAsOf" -> "0"))
    val rows = DatasetEdge.ofRows(spark, atZero).collect()
    assertEquals(Seq(0L, 1L), rows.map(_.getLong(0)).toSeq.sorted)
    assertEquals(Seq("id"), atZero.output.map(_.name))

    // Time travel given as an option of a V2 relation; a timestamp after the last commit resolves
    // to the latest version, with its column extra and 3 rows.
    val byTable = DataSourceV2Relation.create(
      DeltaTableV2(spark, new org.apache.hadoop.fs.Path(dir)).withOptions(
        Map("timestampAsOf" -> "2999-01-01 00:00:00")), None, None)
    val latest = rule(byTable).asInstanceOf[LogicalRelation]
    assertEquals(Seq("extra"), latest.output.map(_.name))
    assertEquals(3L, DatasetEdge.ofRows(spark, latest).count())

    // A timestamp before the table's first commit matches no version, and the rule throws.
    val early = read(dir, "timestampAsOf" -> "2000-01-01 00:00:00")
    assertThrows(classOf[DeltaAnalysisException], () => rule(early))

    // A read of the latest version is left as it is.
    val plain = read(dir)
    assertEquals(plain, rule(plain))
  }

  @Test
  def unsupportedOperationsFailOnTablesOfTheFormatOnly(): Unit = {
    spark.sql("CREATE TABLE ops_delta USING delta AS SELECT id FROM range(1)")
    // A partitioned table of another format, used to show that the same commands pass when not run
    // on a table of the format.
    spark.sql("CREATE TABLE ops_parquet (id BIGINT, p INT) USING parquet PARTITIONED BY (p)")
    val check = new DeltaUnsupportedOperationsCheck(spark)

    // The message names the command and the fully qualified table.
    val add = assertThrows(classOf[DeltaAnalysisException],
      () => check(analyzed("ALTER TABLE ops_delta ADD PARTITION (id = 1)")))
    assertEquals(DeltaErrors.operationNotSupportedException(
      "ALTER TABLE ADD PARTITION", "`spark_catalog`.`default`.`ops_delta`").getMessage,
      add.getMessage)
    assertThrows(classOf[DeltaAnalysisException],
      () => check(analyzed("ALTER TABLE ops_delta DROP PARTITION (id = 1)")))
    assertThrows(classOf[DeltaAnalysisException],
      () => check(analyzed("ANALYZE TABLE ops_delta PARTITION (id = 1) COMPUTE STATISTICS")))
    assertThrows(classOf[DeltaAnalysisException],
      () => check(analyzed("LOAD DATA LOCAL INPATH '/tmp/none' INTO TABLE ops_delta")))
    assertThrows(classOf[DeltaAnalysisException], () => check(analyzed(
      "INSERT OVERWRITE DIRECTORY '/tmp/delta-dir' USING delta SELECT 1")))

    // The same kinds of statement on a parquet table or directory pass the check without an
    // exception.
    check(analyzed("ALTER TABLE ops_parquet ADD PARTITION (p = 1)"))
    check(analyzed("ANALYZE TABLE ops_parquet PARTITION (p = 1) COMPUTE STATISTICS"))
    check(analyzed("INSERT OVERWRITE DIRECTORY '/tmp/parquet-dir' USING parquet SELECT 1"))
  }
}
