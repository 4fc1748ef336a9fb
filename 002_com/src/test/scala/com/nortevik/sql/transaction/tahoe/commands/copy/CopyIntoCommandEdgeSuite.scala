/*
 * Runs COPY INTO in two ways: by building CopyIntoCommandEdge over a DataSourceV2Relation of the
 * target table (copyInto), and by parsing and running the SQL statement. It then checks the
 * table's rows and its log version. The per-class lifecycle lets the session be started and
 * stopped once by instance methods. Every test makes its own target and source directories, so no
 * run sees another test's files.
 */
package com.nortevik.sql.transaction.tahoe.commands.copy

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.analysis.UnresolvedRelation
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * COPY INTO a Delta table of a session of the runtime, from a directory of CSV files: each run
 * loads the files that no earlier run loaded.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CopyIntoCommandEdgeSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "CopyIntoCommandEdgeSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** An empty Delta table (id INT, name STRING) in a new directory. */
  private def newTable(): String = {
    // Writes zero rows with the (id INT, name STRING) schema, so the path is a Delta table that
    // has a schema but no data.
    val path = Files.createTempDirectory("copy-into-target").resolve("t").toString
    spark.range(0).selectExpr("CAST(id AS INT) AS id", "CAST(id AS STRING) AS name")
      .write.format("delta").save(path)
    path
  }

  private def writeCsv(dir: File, name: String, lines: String*): Unit =
    // Prepends the header line that the copies read with header=true, and joins the lines with
    // newlines, with no trailing one.
    Files.write(new File(dir, name).toPath, ("id,name" +: lines).mkString("\n").getBytes)

  private def copyInto(target: String, source: File, validationSize: Option[Int] = None): Unit = {
    val options = Map("header" -> "true")
    // The source is read as strings, so the rows are cast to the table's column types.
    val sourceData = spark.read.options(options).csv(source.getPath).queryExecution.analyzed
    val relation = DataSourceV2Relation.create(
      DeltaTableV2(spark, new Path(target)), None, None, CaseInsensitiveStringMap.empty())
    // The returned frame is discarded. Building it is what runs the command, because Spark
    // executes command plans eagerly.
    DatasetEdge.ofRows(spark,
      CopyIntoCommandEdge(relation, source.getPath, sourceData, options, validationSize))
  }

  /**
   * Sorting by (id, name) makes the comparisons independent of the order of files and rows.
   */
  private def rows(target: String): Seq[(Int, String)] =
    spark.read.format("delta").load(target).collect().map(r => (r.getInt(0), r.getString(1)))
      .toSeq.sorted

  @Test
  def eachRunLoadsOnlyTheFilesNotLoadedBefore(): Unit = {
    val target = newTable()
    val source = Files.createTempDirectory("copy-into-source").toFile
    writeCsv(source, "a.csv", "1,a", "2,b")

    copyInto(target, source)
    assertEquals(Seq(1 -> "a", 2 -> "b"), rows(target))
    // Keeps the version after the first load, so the test can show that the second run commits
    // nothing.
    val version = DeltaLog.forTable(spark, target).update().version

    // A second run finds nothing new: no rows are added and nothing is committed.
    copyInto(target, source)
    assertEquals(Seq(1 -> "a", 2 -> "b"), rows(target))
    assertEquals(version, DeltaLog.forTable(spark, target).update().version)

    // The third run loads only this new file; a.csv stays in the directory but is skipped.
    writeCsv(source, "b.csv", "3,c")
    copyInto(target, source)
    assertEquals(Seq(1 -> "a", 2 -> "b", 3 -> "c"), rows(target))
    val snapshot = DeltaLog.forTable(spark, target).update()
    // The snapshot records a transaction under the COPY INTO app id, the id under which the file
    // store's version is committed with the table.
    assertTrue(snapshot.transactions.contains(CopyIntoRocksDB.TRANSACTION_APP_ID))
  }

  @Test
  def copyIntoStatementLoadsThroughTheSessionsParser(): Unit = {
    val target = newTable()
    val source = Files.createTempDirectory("copy-into-sql").toFile
    writeCsv(source, "a.csv", "1,a", "2,b")
    val statement = s"COPY INTO delta.`$target` FROM '${source.getPath}' FILEFORMAT = CSV " +
      "FORMAT_OPTIONS (header = 'true')"
    // Parsing alone, before analysis, yields a CopyIntoStatementEdge node, so the format options
    // can be checked as written.
    val parsed = spark.sessionState.sqlParser.parsePlan(statement)
    assertEquals(Map("header" -> "true"),
      parsed.asInstanceOf[CopyIntoStatementEdge].formatOptions)
    // The statement runs twice, and the second run adds nothing, so each row appears once.
    spark.sql(statement)
    spark.sql(statement)
    assertEquals(Seq(1 -> "a", 2 -> "b"), rows(target))
  }

  @Test
  def copyIntoStatementNamesTheCredentialOfItsSource(): Unit = {
    // Only parses the statement, so db.t need not exist. The credential named after WITH is kept
    // apart from the source path.
    val parsed = spark.sessionState.sqlParser.parsePlan("COPY INTO db.t FROM '/src' " +
      "WITH (CREDENTIAL cred) FILEFORMAT = JSON").asInstanceOf[CopyIntoStatementEdge]
    assertEquals(Seq("db", "t"), parsed.target.asInstanceOf[UnresolvedRelation].multipartIdentifier)
    // With no FORMAT_OPTIONS the options come back as an empty map.
    assertEquals(("/src", Some("cred"), "JSON", Map.empty[String, String]),
      (parsed.source, parsed.sourceCredential, parsed.fileFormat, parsed.formatOptions))
  }

  @Test
  def validationReadsTheFilesButLoadsNothing(): Unit = {
    val target = newTable()
    val source = Files.createTempDirectory("copy-into-validate").toFile
    writeCsv(source, "a.csv", "1,a")
    val version = DeltaLog.forTable(spark, target).update().version

    // A validation size reads the source but loads nothing, so neither the rows nor the version
    // change.
    copyInto(target, source, validationSize = Some(10))
    assertEquals(Nil, rows(target))
    assertEquals(version, DeltaLog.forTable(spark, target).update().version)
    // The files are still to be loaded by a run without validation.
    copyInto(target, source)
    assertEquals(Seq(1 -> "a"), rows(target))
  }

  @Test
  def aDirectoryThatIsNoDeltaTableIsRefused(): Unit = {
    // An empty directory with no Delta log; the copy is refused with a message that contains "not
    // a Delta table".
    val target = Files.createTempDirectory("copy-into-no-table").toString
    val source = Files.createTempDirectory("copy-into-source").toFile
    writeCsv(source, "a.csv", "1,a")
    val e = assertThrows(classOf[Exception], () => copyInto(target, source))
    assertTrue(e.getMessage.contains("not a Delta table"), e.getMessage)
  }
}
