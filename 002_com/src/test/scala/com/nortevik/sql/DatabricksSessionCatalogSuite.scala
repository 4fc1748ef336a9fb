package com.nortevik.sql

import java.nio.file.Files

import com.nortevik.sql.managedcatalog.{ExceptionManagedCatalog, InMemoryLegacyCatalog,
  InMemoryManagedCatalogClient}
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.NoSuchPartitionException
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructType}

/**
 * The Delta-aware session catalog over an in-memory legacy catalog: the schema, partition columns
 * and properties of Delta tables come from their log. DatabricksEdge, which builds it for a
 * session, is not in the build yet, so it is built here as it builds it.
 */
class DatabricksSessionCatalogSuite {

  private def session(): SparkSession = SparkSession.builder()
    .master("local[1]")
    .appName("DatabricksSessionCatalogSuite")
    .config("spark.ui.enabled", "false")
    .getOrCreate()

  private val logSchema = new StructType().add("id", LongType).add("p", IntegerType)

  private def newCatalog(spark: SparkSession): DatabricksSessionCatalog = {
    val hadoopConf = spark.sessionState.newHadoopConf()
    val legacy = InMemoryLegacyCatalog(hadoopConf)
    val catalog = new DatabricksSessionCatalog(
      hadoopConf, legacy, new ExceptionManagedCatalog(new InMemoryManagedCatalogClient))
    catalog.createDatabase(
      CatalogDatabase("default", "", Files.createTempDirectory("dsc").toUri, Map.empty),
      ignoreIfExists = false)
    catalog
  }

  /** A Delta table partitioned by p, with one file in p=1 and two in p=2. */
  private def newDeltaTable(spark: SparkSession): String = {
    val dir = Files.createTempDirectory("dsc-delta").toFile.getPath
    val metadata = Metadata(
      schemaString = logSchema.json,
      partitionColumns = Seq("p"),
      configuration = Map("delta.appendOnly" -> "true"))
    def add(name: String, p: String): AddFile =
      AddFile(s"p=$p/$name", Map("p" -> p), size = 10L, modificationTime = 1L, dataChange = true)
    DeltaLog.forTable(spark, dir).startTransaction().commit(
      Seq(metadata, add("a", "1"), add("b", "2"), add("c", "2")),
      DeltaOperations.Write(SaveMode.Append))
    dir
  }

  @Test
  def aPathIdentifierGivesAPathBasedDeltaTableFromTheLog(): Unit = {
    val spark = session()
    val dir = newDeltaTable(spark)
    val table = newCatalog(spark).getTableMetadata(TableIdentifier(dir, Some("delta")))
    assertTrue(table.isInstanceOf[PathBasedDeltaTable])
    assertEquals(logSchema, table.schema)
    assertEquals(Seq("p"), table.partitionColumnNames)
    assertEquals(Some("delta"), table.provider)
    assertEquals(Map("delta.appendOnly" -> "true"), table.properties)
  }

  @Test
  def aCatalogDeltaTableTakesSchemaAndPartitionsFromTheLog(): Unit = {
    val spark = session()
    val dir = newDeltaTable(spark)
    val catalog = newCatalog(spark)
    val ident = TableIdentifier("t", Some("default"))
    catalog.createTable(CatalogTable(
      identifier = ident,
      tableType = CatalogTableType.EXTERNAL,
      storage = CatalogStorageFormat.empty.copy(locationUri = Some(new java.io.File(dir).toURI)),
      schema = new StructType().add("x", StringType).add("p", IntegerType),
      provider = Some("delta"),
      partitionColumnNames = Seq("p")), ignoreIfExists = false)

    // Outside Unity Catalog the catalog entry keeps no partition columns; the log has them.
    assertEquals(Seq(), catalog.externalCatalog.getTable("default", "t").partitionColumnNames)
    val table = catalog.getTableMetadata(ident)
    assertEquals(logSchema, table.schema)
    assertEquals(Seq("p"), table.partitionColumnNames)

    assertEquals(Map("p" -> "2"), catalog.getPartition(ident, Map("p" -> "2")).spec)
    assertThrows(classOf[NoSuchPartitionException],
      () => catalog.getPartition(ident, Map("p" -> "3")))

    // Dropping the table drops the cached log of its location with it.
    val log = DeltaLog.forTable(spark, dir)
    catalog.dropTable(ident, ignoreIfNotExists = false, purge = false)
    assertNotSame(log, DeltaLog.forTable(spark, dir))
  }
}
