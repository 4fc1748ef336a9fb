package com.nortevik.sql.cloudfetch

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

import com.nortevik.spark.DatabricksSparkConf.CLOUD_PRESIGNED_URL_REQUESTER_CLASS_NAME
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.execution.arrowcollect.{CsvResultOptions, HybridUploadMode}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.io.IOUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.qrc.CollectThroughResultCache

/**
 * A result that the SQL gateway fetches from the cloud store through the result cache is uploaded
 * by the driver through the presigned-URL handler, whose requester is the class that the
 * program's Spark conf names; a local object store on 127.0.0.1 stands in for the cloud.
 */
class CloudStoreUploadSuite {

  @Test
  def aResultIsUploadedThroughTheConfiguredRequester(): Unit = {
    val uploads = new ConcurrentHashMap[String, Array[Byte]]()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      if (exchange.getRequestMethod == "PUT") {
        uploads.put(exchange.getRequestURI.getPath, IOUtils.toByteArray(exchange.getRequestBody))
        exchange.sendResponseHeaders(200, -1)
      } else {
        exchange.sendResponseHeaders(404, -1)
      }
      exchange.close()
    })
    server.start()
    LocalServerRequester.base = s"http://127.0.0.1:${server.getAddress.getPort}/files"
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "CloudStoreUploadSuite",
      CLOUD_PRESIGNED_URL_REQUESTER_CLASS_NAME.key -> classOf[LocalServerRequester].getName)
    try {
      // The compressed result is kept in a format of its own, which asks for the same rows.
      for (useCompression <- Seq(false, true)) {
        uploads.clear()
        val result = CollectThroughResultCache.resultCacheManager(spark.sparkContext)
          .getOrComputeHybridCloudStoreResult(spark.range(100).queryExecution.executedPlan,
            CsvResultOptions(header = false), useCompression = useCompression,
            hybridUploadMode = HybridUploadMode.FORCE_DRIVER_UPLOAD)
        assertTrue(result.isCloudResult)
        assertTrue(result.totalFilesCollected >= 1)
        assertEquals(result.totalFilesCollected, uploads.size.toLong)
        val files = uploads.asScala.toSeq.sortBy(_._1.split("-").last.toInt)
        assertEquals((0 until 100).map(i => s"$i\n").mkString,
          files.map(file => new String(file._2, UTF_8)).mkString)
      }
    } finally {
      spark.stop()
      server.stop(0)
    }
  }
}

/** The local store's requester, made by class name as the runtime makes requesters. */
class LocalServerRequester extends LocalStoreRequester(LocalServerRequester.base)

object LocalServerRequester {
  @volatile var base: String = _
}
