/*
 * Tests the ManagedCatalogCommon conversions against an InMemoryManagedCatalogClient. They cover
 * table info to CatalogTable and columns back to column infos, table types in both directions,
 * schema info to a database, and function info to SQL or Python functions. Each test builds a new
 * client holding the catalog main and a sales schema; most also create the orders table, whose
 * columns carry a mask and partition indexes that do not follow column order, plus a primary key
 * and a row filter. Properties are built with UnityCatalogTableOptions.encode, so tests can check
 * which keys come back as table properties, storage properties or typed fields.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import com.nortevik.sql.catalyst.catalog.{
  LanguagePython, LanguageSQL, PythonUserDefinedFunction, SQLFunction}
import com.nortevik.sql.catalyst.plans.logical.PrimaryKeyTableConstraint
import com.nortevik.sql.transaction.tahoe.SnapshotHint
import com.nortevik.sql.util.{ColumnMask => CatalystColumnMask, ColumnMasks => CatalystColumnMasks}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogColumnStat, CatalogStatistics}
import org.apache.spark.sql.catalyst.catalog.{CatalogTableTypeEdge => CatalogTableType}
import org.apache.spark.sql.catalyst.catalog.CatalogDatabaseEdge.CatalogDatabaseEdgeOps
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType}

/**
 * The conversions of [[ManagedCatalogCommon]] between the catalog service's model, here held by
 * the in-memory catalog service, and Spark's catalog entities.
 */
class ManagedCatalogCommonSuite {

  /** The catalog of this test: the in-memory service's objects are shared by the whole JVM. */
  private val main = "main_" + UUID.randomUUID().toString.replace("-", "")

  /**
   * Each call makes a new client. The schema's root file:/tmp/sales and its property k=v are read
   * back by the schema test.
   */
  private def newClient(): InMemoryManagedCatalogClient = {
    val client = new InMemoryManagedCatalogClient
    client.createCatalog(main, None, None, None, None)
    client.createSchema("sales", main, Some(new URI("file:/tmp/sales")), None, Map("k" -> "v"))
    client
  }

  /**
   * The mask is the hide function with region as its argument column. The column test expects it
   * back on id only.
   */
  private val mask = ColumnMask(FunctionSecurable(main, "sales", "hide"), Seq("region"))

  private def createOrders(
      client: InMemoryManagedCatalogClient,
      properties: Map[String, String]): TableInfo = {
    // day is listed before region, yet region has partitionIdx 0 and day has 1; the
    // partition-order assertions depend on this. The primary key is on id, and the row filter is
    // only_eu over region.
    client.createTable(
      name = "orders",
      catalogName = main,
      schemaName = "sales",
      tableType = External,
      dataSourceFormat = Some(Delta),
      columns = Seq(
        ColumnInfo(StructField("id", IntegerType), mask = Some(mask)),
        ColumnInfo(StructField("day", StringType), partitionIdx = Some(1)),
        ColumnInfo(StructField("region", StringType), partitionIdx = Some(0))),
      storageCredentialName = None,
      storageLocation = Some(new URI("file:/tmp/sales/orders")),
      viewDefinition = None,
      viewDependencies = None,
      sqlPath = None,
      comment = Some("orders"),
      properties = properties,
      tableConstraints = Set(PrimaryKeyTableConstraint("pk", Seq("id"))),
      rowFilter = Some(RowFilter(FunctionSecurable(main, "sales", "only_eu"), Seq("region"))))
  }

  @Test
  def tableInfoBecomesCatalogTableWithTheForkFields(): Unit = {
    val client = newClient()
    // The statistics hold 100 bytes, 7 rows and 7 distinct ids. They and the bucket spec are
    // folded into properties by the same helpers whose output the conversion is expected to turn
    // back into fields.
    val stats = CatalogStatistics(
      sizeInBytes = 100, rowCount = Some(7),
      colStats = Map("id" -> CatalogColumnStat(distinctCount = Some(7))))
    val bucketSpec = BucketSpec(4, Seq("id"), Nil)
    // The first map holds table-level keys, and the second map's mergeSchema entry is expected
    // back as a storage property, according to the assertions below.
    val properties = UnityCatalogTableOptions.encode(
      Map("owner.note" -> "x") ++ ManagedCatalogCommon.statsToProperties(stats) ++
        ManagedCatalogCommon.bucketSpecToProperties(bucketSpec),
      Map("mergeSchema" -> "true"))
    val info = createOrders(client, properties)

    // 1234 is the request start time. It only appears in the result when Delta runtime properties
    // exist, as the next test shows.
    val table = ManagedCatalogCommon.tableInfoToCatalogTable(info, 1234L)

    // The catalog becomes the identifier's catalog part.
    assertEquals(Some(main), table.identifier.catalog)
    assertEquals(CatalogTableType.EXTERNAL, table.tableType)
    // Partition columns follow partitionIdx, not the column order.
    assertEquals(Seq("region", "day"), table.partitionColumnNames)
    // The conversion is expected to mark the table's partitions as tracked in the catalog.
    assertTrue(table.tracksPartitionsInCatalog)
    // Internal and statistics keys are taken out of the properties and restored as fields.
    assertEquals(Map("owner.note" -> "x"), table.properties)
    assertEquals(Map("mergeSchema" -> "true"), table.storage.properties)
    assertEquals(Some(bucketSpec), table.bucketSpec)
    // Row count and distinct count come back as BigInt values parsed from the properties.
    assertEquals(Some(BigInt(7)), table.stats.get.rowCount)
    assertEquals(Some(BigInt(7)), table.stats.get.colStats("id").distinctCount)
    // The fork's fields.
    assertEquals(Some(TableId(info.tableId)), table.tableId)
    assertEquals(Set(PrimaryKeyTableConstraint("pk", Seq("id"))), table.tableConstraints)
    // The row filter's function name comes back as three parts: catalog, schema and name.
    assertEquals(Seq(main, "sales", "only_eu"), table.rowFilter.get.functionName)
    // The mask is keyed by its column, id, with the function's three name parts and the argument
    // column region.
    assertEquals(
      Some(CatalystColumnMasks(Seq(CatalystColumnMask("id", Seq(main, "sales", "hide"),
        Seq("region"))))),
      table.columnMasks)
    // Without Delta runtime properties no snapshot hint time is added.
    assertEquals(Map.empty, table.deltaRuntimeProperties.propertyMap)
    // Copies keep the fork's fields.
    assertEquals(table.tableConstraints, table.copy(comment = None).tableConstraints)
  }

  @Test
  def deltaRuntimePropertiesGetTheTimeTheRequestStarted(): Unit = {
    // copy adds runtime properties after the client stored the table, so only the conversion sees
    // them.
    val info = createOrders(newClient(), Map.empty)
      .copy(deltaRuntimeProperties = Map("delta.commitAttributes" -> "{}"))
    val table = ManagedCatalogCommon.tableInfoToCatalogTable(info, 1234L)
    // The snapshot hint key is added beside the given property, holding the start time 1234 as a
    // string.
    assertEquals(
      Map("delta.commitAttributes" -> "{}", SnapshotHint.SNAPSHOT_HINT_UPDATED_AT_KEY -> "1234"),
      table.deltaRuntimeProperties.propertyMap)
  }

  @Test
  def columnsGoBackWithTheirPartitionIndexesAndMasks(): Unit = {
    // The start time 0 has no effect because the table has no runtime properties.
    val table = ManagedCatalogCommon.tableInfoToCatalogTable(
      createOrders(newClient(), Map.empty), 0L)
    val columns = ManagedCatalogCommon.structFieldsToColumnInfos(
      table.schema.fields, table.partitionColumnNames, table.columnMasks)
    // Columns keep schema order id, day, region. Their positions in the partition list region, day
    // give day the index 1 and region the index 0.
    assertEquals(Seq(None, Some(1), Some(0)), columns.map(_.partitionIdx).toSeq)
    // Only id gets a mask back, and it equals the one the table was created with.
    assertEquals(Seq(Some(mask), None, None), columns.map(_.mask).toSeq)
  }

  @Test
  def tableTypesMapBothWaysAndOthersAreRefused(): Unit = {
    // Each of the six service table types must come back unchanged from a round trip through
    // Spark's table type.
    Seq(Managed, External, ViewTable, MaterializedView, StreamingTable, UnknownTable).foreach { t =>
      assertEquals(t, ManagedCatalogCommon.catalogTableTypeToTableType(
        ManagedCatalogCommon.tableTypeToCatalogTableType(t)))
    }
    // A Spark table type with no service counterpart, here TEMPORARY, is refused with error class
    // UNKNOWN_TABLE_TYPE.
    val e = assertThrows(classOf[UCIllegalArgumentException], () =>
      ManagedCatalogCommon.catalogTableTypeToTableType(
        org.apache.spark.sql.catalyst.catalog.CatalogTableType("TEMPORARY")))
    assertEquals("UNKNOWN_TABLE_TYPE", e.getErrorClass)
  }

  @Test
  def schemaInfoBecomesCatalogDatabaseWithItsCatalog(): Unit = {
    val database = ManagedCatalogCommon.schemaInfoToCatalogSchema(
      newClient().getSchema(main, "sales"))
    assertEquals("sales", database.name)
    assertEquals(Some(main), database.catalogName)
    assertEquals(Some(new URI("file:/tmp/sales")), database.rootUri)
    assertEquals(Some("v"), database.properties.get("k"))
    // The converted properties also hold an owner key, beyond the k given at creation.
    assertTrue(database.properties.contains("owner"))
    // Nothing asks to change the predictive optimization flag.
    assertEquals(None, database.enableAutoMaintenance)
  }

  @Test
  def sqlFunctionsKeepTheirBodyAsExpressionOrQuery(): Unit = {
    val client = newClient()
    val input = Some(StructType(Seq(StructField("x", IntegerType))))
    // A Left return type makes a scalar function, and a Right struct makes a table function, as
    // the checks below confirm for the SQL cases.
    client.createFunction("plus_one", main, "sales", input, Left(IntegerType), "x + 1", Set.empty,
      LanguageSQL, true, false, Map.empty, None)
    client.createFunction("rows", main, "sales", input,
      Right(StructType(Seq(StructField("y", IntegerType)))), "SELECT x AS y", Set.empty,
      LanguageSQL, true, true, Map.empty, None)
    client.createFunction("py", main, "sales", input, Left(IntegerType), "return x", Set.empty,
      LanguagePython, false, false, Map.empty, None)

    val scalar = ManagedCatalogCommon.functionInfoToUserDefinedFunction(
      client.getFunction(main, "sales", "plus_one")).asInstanceOf[SQLFunction]
    // A scalar SQL function keeps its body as exprText with no queryText. The table function below
    // has the reverse.
    assertEquals((Some("x + 1"), None, false),
      (scalar.exprText, scalar.queryText, scalar.isTableFunc))
    // The converted function carries the catalog service's resource id in its extra properties.
    assertTrue(scalar.extraProperties.contains(SQLFunction.UNITY_CATALOG_RESOURCE_ID))

    val tableFunction = ManagedCatalogCommon.functionInfoToUserDefinedFunction(
      client.getFunction(main, "sales", "rows")).asInstanceOf[SQLFunction]
    assertEquals((None, Some("SELECT x AS y"), true),
      (tableFunction.exprText, tableFunction.queryText, tableFunction.isTableFunc))

    val python = ManagedCatalogCommon.functionInfoToUserDefinedFunction(
      client.getFunction(main, "sales", "py")).asInstanceOf[PythonUserDefinedFunction]
    // A Python-language function becomes a PythonUserDefinedFunction, with its body as the code
    // literal and the Left type as its return type.
    assertEquals(("return x", IntegerType), (python.codeLiteral, python.returnType))
  }
}
