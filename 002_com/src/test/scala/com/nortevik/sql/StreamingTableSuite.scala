/*
 * Exercises StreamingTable, which pairs a streaming-table CatalogTable with the DeltaTableV2
 * holding its data. definition builds the catalog entry, and backingTable points a DeltaTableV2 at
 * a fresh temp directory. The tests cover features read from properties, refusals at construction
 * and at write time, and the extractors that find appends in plans. They also cover the cluster
 * check on reads and a full INSERT and SELECT through the shared test session's catalog.
 */
package com.nortevik.sql

import java.nio.file.Files

import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2

import org.apache.spark.sql.{AnalysisException, Row}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable, CatalogTableEdge}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{AppendData, LocalRelation}
import org.apache.spark.sql.connector.write.LogicalWriteInfo
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.types.{IntegerType, StringType, StructType}
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * Streaming Tables (G09) over their backing Delta table: the features they record, the writes
 * they take, and the cluster they may be read from, asked of the session's shared state.
 */
class StreamingTableSuite {

  private val schema = new StructType().add("a", IntegerType)

  private def definition(properties: Map[String, String] = Map.empty): CatalogTable =
    CatalogTableEdge(
      identifier = TableIdentifier("st", Some("s"), Some("main")),
      tableType = CatalogTableEdge.STREAMING_TABLE,
      storage = CatalogStorageFormat.empty,
      schema = schema,
      properties = properties)

  /**
   * Each call makes a new temp directory, so no two backing tables share data. The options map
   * carries read options such as versionAsOf.
   */
  private def backingTable(options: Map[String, String] = Map.empty): DeltaTableV2 = {
    val spark = DatabricksTestSession.getOrCreate()
    DeltaTableV2(spark, new Path(Files.createTempDirectory("st-backing").toString))
      .withOptions(options)
  }

  /**
   * queryId and options are fixed, and only the schema matters to newWriteBuilder here.
   */
  private def writeInfo(writeSchema: StructType): LogicalWriteInfo = new LogicalWriteInfo {
    override def options(): CaseInsensitiveStringMap = CaseInsensitiveStringMap.empty()
    override def queryId(): String = "q"
    override def schema(): StructType = writeSchema
  }

  @Test
  def featuresComeFromTheFeaturesProperty(): Unit = {
    // The property holds a JSON array. APPLY_CHANGES makes it an apply-changes table, and b counts
    // as an unknown feature. Without the property the features are Nil.
    val st = definition(Map(StreamingTable.ST_PROPERTY_FEATURES -> "[\"APPLY_CHANGES\",\"b\"]"))
    assertEquals(Seq("APPLY_CHANGES", "b"), StreamingTable.getStreamingTableFeatures(st))
    assertTrue(StreamingTable.isApplyChangesStreamingTable(st))
    assertTrue(StreamingTable.hasUnknownFeatures(st))
    assertEquals(Nil, StreamingTable.getStreamingTableFeatures(definition()))
    assertFalse(StreamingTable.hasUnknownFeatures(definition()))
  }

  @Test
  def timeTravelOnTheBackingTableIsRefused(): Unit = {
    // The constructor itself throws when the backing table carries versionAsOf, so time travel
    // never reaches a StreamingTable.
    val e = assertThrows(classOf[AnalysisException],
      () => StreamingTable(definition(), backingTable(Map("versionAsOf" -> "1"))))
    assertEquals("STREAMING_TABLE_OPERATION_NOT_ALLOWED.UNSUPPORTED_OPERATION", e.getErrorClass)
  }

  @Test
  def writesWithNewColumnsAreRefused(): Unit = {
    val st = StreamingTable(definition(), backingTable())
    val e = assertThrows(classOf[AnalysisException],
      () => st.newWriteBuilder(writeInfo(schema.add("b", StringType))))
    assertEquals("STREAMING_TABLE_OPERATION_NOT_ALLOWED.UNSUPPORTED_OPERATION", e.getErrorClass)
    assertTrue(e.getMessage.contains("WRITE INTO WITH SCHEMA EVOLUTION"), e.getMessage)
  }

  @Test
  def appendsIntoAStreamingTableAreRecognizedOnceResolved(): Unit = {
    val st = StreamingTable(definition(), backingTable())
    val relation = DataSourceV2Relation(st, Seq(AttributeReference("a", IntegerType)()), None,
      None, CaseInsensitiveStringMap.empty())
    val append = AppendData.byName(relation, LocalRelation(AttributeReference("a", IntegerType)()))
    // AppendStreamingTable yields the relation and the table, and StreamingTableWrite yields the
    // whole write plan and the table. StreamingTable.unapply yields the table behind a
    // DataSourceV2Relation.
    assertEquals(Some((relation, st)), AppendStreamingTable.unapply(append))
    assertEquals(Some((append, st)), StreamingTableWrite.unapply(append))
    assertEquals(Some(st), StreamingTable.unapply(relation))
  }

  @Test
  def readsNeedAClusterThatEnforcesPermissions(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val e = assertThrows(classOf[AnalysisException],
      () => StreamingTable.registerTableSAMForRead(spark, definition()))
    assertEquals("STREAMING_TABLE_OPERATION_NOT_ALLOWED.REQUIRES_SHARED_COMPUTE", e.getErrorClass)
    // Tables other than Streaming Tables need nothing.
    StreamingTable.registerTableSAMForRead(spark,
      definition().copy(tableType = org.apache.spark.sql.catalyst.catalog.CatalogTableType.MANAGED))
  }

  @Test
  def aStreamingTableOfTheCatalogIsWrittenAndReadThroughItsBackingTable(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // The flag is set on the session that other suites share, so finally unsets it again.
    spark.conf.set(DatabricksSQLConf.DELTA_CATALOG_ENABLED.key, "true")
    try {
      val location = Files.createTempDirectory("st-backing").toUri
      spark.sql(s"CREATE TABLE st_backing (a INT) USING delta LOCATION '$location'")
      // stBackingTable names st_backing. The INSERT into st must analyze to a streaming-table
      // write, its row must land in st_backing, and SELECT from st must read that row back.
      spark.sessionState.catalog.createTable(CatalogTableEdge(
        identifier = TableIdentifier("st", Some("default")),
        tableType = CatalogTableEdge.STREAMING_TABLE,
        storage = CatalogStorageFormat.empty,
        schema = schema,
        viewText = Some("SELECT a FROM src"),
        stBackingTable = Some(TableIdentifier("st_backing", Some("default")))),
        ignoreIfExists = false)
      val insert = spark.sql("INSERT INTO st SELECT 1 AS a").queryExecution.analyzed
      assertTrue(StreamingTableWrite.unapply(insert).isDefined, insert.toString)
      assertEquals(Seq(Row(1)), spark.table("st_backing").collect().toSeq)
      assertEquals(Seq(Row(1)), spark.sql("SELECT * FROM st").collect().toSeq)
    } finally {
      spark.conf.unset(DatabricksSQLConf.DELTA_CATALOG_ENABLED.key)
    }
  }
}
