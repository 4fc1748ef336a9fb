/*
 * Checks that in client mode the session's external catalog is an ExternalCatalogClient that turns
 * database calls into CatalogOperation requests. A FakeSparkClient installed for the session
 * answers GetDatabase with the serialized test database and every other operation with an empty
 * response. createDatabase is then checked as a recorded request, and getDatabase as an answer
 * decoded back to the same database.
 */
package com.nortevik.service

import java.net.URI

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.catalyst.catalog.CatalogDatabase
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperation
import org.apache.spark.sql.util.ProtoSerializer

import com.nortevik.spark.util.SparkClientContext
import com.nortevik.sql.DatabricksTestSession

/**
 * The external catalog of a client session, which the session's shared state builds in client
 * mode, sends each call to the cluster.
 */
class ExternalCatalogClientSuite {

  @Test
  def sendsDatabaseCallsAsCatalogOperations(): Unit = {
    // Any active context is stopped and the client flag set before the session is built, so that
    // its shared state builds the client catalog.
    SparkContext.getActive.foreach(_.stop())
    SparkClientContext.clientEnabled = true
    val spark = DatabricksTestSession.getOrCreate()
    try {
      val db = CatalogDatabase("db", "d", new URI("file:/tmp/db"), Map.empty)
      val client = new FakeSparkClient(spark, catalogAnswer = op =>
        if (op.op.isGetDatabase) {
          CatalogOperation.Response().withGetDatabaseResponse(CatalogOperation.GetDatabase.Response(
            Some(ProtoSerializer.newInstance().serializeCatalogDatabase(db))))
        } else {
          CatalogOperation.Response()
        }).install()
      val catalog = spark.sharedState.externalCatalog.unwrapped
      assertTrue(catalog.isInstanceOf[ExternalCatalogClient])
      catalog.createDatabase(db, ignoreIfExists = false)
      // requests.head is the create request, since nothing went through this client before it.
      val create = client.requests.head.asInstanceOf[CatalogOperation]
      assertTrue(create.op.isCreateDatabase)
      // ignoreIfExists = false comes through as Some(false) on the request.
      assertEquals(Some(false), create.getCreateDatabase.ignoreIfExists)
      assertEquals(db, catalog.getDatabase("db"))
      assertThrows(classOf[Exception], () => catalog.loadTable("db", "t", "/x", true, false))
    } finally {
      // Clears the cached clients and the global flag, so later tests get neither this client nor
      // client mode.
      SparkClientManager.resetForTesting()
      SparkClientContext.clientEnabled = false
      spark.stop()
    }
  }
}
