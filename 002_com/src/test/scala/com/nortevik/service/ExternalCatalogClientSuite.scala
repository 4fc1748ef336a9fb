package com.nortevik.service

import java.net.URI

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.CatalogDatabase
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperation
import org.apache.spark.sql.util.ProtoSerializer

/**
 * The external catalog of a client session sends each call to the cluster.
 */
class ExternalCatalogClientSuite {

  @Test
  def sendsDatabaseCallsAsCatalogOperations(): Unit = {
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val db = CatalogDatabase("db", "d", new URI("file:/tmp/db"), Map.empty)
      val client = new FakeSparkClient(spark, catalogAnswer = op =>
        if (op.op.isGetDatabase) {
          CatalogOperation.Response().withGetDatabaseResponse(CatalogOperation.GetDatabase.Response(
            Some(ProtoSerializer.newInstance().serializeCatalogDatabase(db))))
        } else {
          CatalogOperation.Response()
        }).install()
      val catalog = new ExternalCatalogClient()
      catalog.createDatabase(db, ignoreIfExists = false)
      val create = client.requests.head.asInstanceOf[CatalogOperation]
      assertTrue(create.op.isCreateDatabase)
      assertEquals(Some(false), create.getCreateDatabase.ignoreIfExists)
      assertEquals(db, catalog.getDatabase("db"))
      assertThrows(classOf[Exception], () => catalog.loadTable("db", "t", "/x", true, false))
    } finally {
      SparkClientManager.resetForTesting()
      spark.stop()
    }
  }
}
