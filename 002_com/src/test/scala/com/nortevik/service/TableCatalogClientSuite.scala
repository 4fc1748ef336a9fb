/*
 * Registers TableCatalogClient as catalog rc and answers its catalog requests with a fake client
 * that lists two tables. It checks that SHOW TABLES returns those tables, that the captured
 * request names the catalog and namespace, and that dropping a table fails with the expected error
 * class.
 */
package com.nortevik.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkThrowable
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.proto.Identifier
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperationV2
import org.apache.spark.sql.connector.catalog.TableCatalog

/**
 * A `spark.sql.catalog.<name>` catalog whose tables are listed by the cluster.
 */
class TableCatalogClientSuite {

  @Test
  def showTablesListsTheTablesOfTheCluster(): Unit = {
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .config("spark.sql.catalog.rc", classOf[TableCatalogClient].getName)
      .getOrCreate()
    try {
      val client = new FakeSparkClient(spark, catalogV2Answer = _ =>
        CatalogOperationV2.Response().withListTablesResponse(CatalogOperationV2.ListTables.Response(
          Seq(Identifier(Seq("db"), Some("t1")), Identifier(Seq("db"), Some("t2")))))).install()
      // SHOW TABLES rows hold the namespace, table name and temporary flag, so column 1 is the
      // table name.
      val tables = spark.sql("SHOW TABLES IN rc.db").collect().map(_.getString(1)).toSeq
      assertEquals(Seq("t1", "t2"), tables)
      val request = client.requests.head.asInstanceOf[CatalogOperationV2]
      assertEquals(Some("rc"), request.catalogName)
      assertEquals(Seq("db"), request.getListTables.namespace)

      val catalog = spark.sessionState.catalogManager.catalog("rc").asInstanceOf[TableCatalog]
      val e = assertThrows(classOf[Exception],
        () => catalog.dropTable(org.apache.spark.sql.connector.catalog.Identifier.of(
          Array("db"), "t1")))
      assertEquals("_LEGACY_ERROR_TEMP_DBR_0290", e.asInstanceOf[SparkThrowable].getErrorClass)
    } finally {
      // Undoes the fake client's install before the session stops, so it does not outlive this
      // test.
      SparkClientManager.resetForTesting()
      spark.stop()
    }
  }
}
