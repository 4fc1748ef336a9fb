/*
 * Drives CreateDeltaTableCommand directly with a managed catalog table descriptor and an analyzed
 * query. It then checks the registered catalog entry, the rows read from its location and the log
 * version. The single test chains four runs on one table name. A create as select lands at version
 * 0, and a second create fails under ErrorIfExists. The same command under Ignore changes nothing,
 * and CreateOrReplace with Overwrite replaces the rows as version 1.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.DeltaLog
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.TableAlreadyExistsException
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableType}
import org.apache.spark.sql.types.StructType

/**
 * Creates managed tables through [[CreateDeltaTableCommand]] in a session of the runtime and
 * reads them back through the "delta" data source.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CreateDeltaTableCommandSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Stops any session left by another suite, so getOrCreate builds one with this master and
    // warehouse rather than handing back the old one.
    SparkSession.getDefaultSession.orElse(SparkSession.getActiveSession).foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("CreateDeltaTableCommandSuite")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.warehouse.dir",
        Files.createTempDirectory("create-delta").toFile.getPath))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * The schema and storage are empty here. The test relies on the registered entry coming back
   * with the query's column id and a location it can read.
   */
  private def managedTable(name: String): CatalogTable = CatalogTable(
    identifier = TableIdentifier(name, Some("default")),
    tableType = CatalogTableType.MANAGED,
    storage = CatalogStorageFormat.empty,
    schema = new StructType(),
    provider = Some("delta"))

  private def read(location: String): Set[Long] =
    spark.read.format("delta").load(location).collect().map(_.getLong(0)).toSet

  @Test
  def createsTableAsSelectAndRegistersIt(): Unit = {
    // The command takes a logical plan, so the analyzed plan of the range is passed rather than
    // the DataFrame.
    val query = spark.range(3).queryExecution.analyzed
    CreateDeltaTableCommand(managedTable("ctas"), None, SaveMode.ErrorIfExists, Some(query),
      TableCreationModes.Create, tableByPath = false, output = Nil).run(spark)

    val registered = spark.sessionState.catalog.getTableMetadata(TableIdentifier("ctas"))
    assertEquals(Seq("id"), registered.schema.fieldNames.toSeq)
    val location = registered.location.toString
    assertEquals(Set(0L, 1L, 2L), read(location))
    assertEquals(0L, DeltaLog.forTable(spark, location).update().version)

    // Create of an existing table fails, unless the mode is Ignore which leaves it as it is.
    val again = CreateDeltaTableCommand(managedTable("ctas"), Some(registered),
      SaveMode.ErrorIfExists, Some(spark.range(5, 6).queryExecution.analyzed),
      TableCreationModes.Create, tableByPath = false, output = Nil)
    assertThrows(classOf[TableAlreadyExistsException], () => again.run(spark))
    // copy keeps the table, existing entry and query and swaps only the mode. Under Ignore the row
    // 5 is not written.
    again.copy(mode = SaveMode.Ignore).run(spark)
    assertEquals(Set(0L, 1L, 2L), read(location))

    again.copy(mode = SaveMode.Overwrite, operation = TableCreationModes.CreateOrReplace)
      .run(spark)
    assertEquals(Set(5L), read(location))
    // The replace is a second commit on the same log, hence version 1 after the create's version
    // 0.
    assertEquals(1L, DeltaLog.forTable(spark, location).update().version)
  }
}
