/*
 * Checks that CloudPresignedUrlRequester builds one instance from the class named in the Spark
 * conf and caches it, so later calls return it even with a conf that names no class. reset drops
 * the instance, and each call to newCreator's function builds a new one.
 */
package com.nortevik.sql.cloudfetch

import com.nortevik.spark.DatabricksSparkConf.CLOUD_PRESIGNED_URL_REQUESTER_CLASS_NAME
import org.apache.spark.SparkConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The requester is built from the class that the Spark conf names, once, until it is reset.
 */
class CloudPresignedUrlRequesterSuite {

  @Test
  def buildsTheConfiguredRequesterOnce(): Unit = {
    val conf = new SparkConf(false)
      .set(CLOUD_PRESIGNED_URL_REQUESTER_CLASS_NAME.key, classOf[FixedUrlRequester].getName)
    // Resetting first clears any instance left by other tests in the JVM, and the final reset
    // leaves none behind.
    CloudPresignedUrlRequester.reset()
    assertTrue(CloudPresignedUrlRequester.isNull())
    val first = CloudPresignedUrlRequester.getInstance(conf)
    assertTrue(first.isInstanceOf[FixedUrlRequester])
    assertSame(first, CloudPresignedUrlRequester.getInstance(new SparkConf(false)))
    // FixedUrlRequester does not override requestCloudFetchSupport, so this is what the inherited
    // method returns.
    assertEquals(CloudFetchSupport(CloudFetchSupport.SUPPORTED, None),
      first.requestCloudFetchSupport())

    CloudPresignedUrlRequester.reset()
    assertNotSame(first, CloudPresignedUrlRequester.getInstance(conf))
    assertNotSame(CloudPresignedUrlRequester.newCreator(conf)(),
      CloudPresignedUrlRequester.newCreator(conf)())
    CloudPresignedUrlRequester.reset()
  }
}

/**
 * Built from its class name through the conf, so it keeps only a no-argument constructor.
 */
class FixedUrlRequester extends CloudPresignedUrlRequester {
  override def requestUploadUrl(): PresignedUploadUrl =
    PresignedUploadUrl("http://127.0.0.1:1/f", Nil, "f")

  override def requestDownloadUrls(secretFilePaths: Seq[String]): Seq[String] =
    secretFilePaths.map("http://127.0.0.1:1/" + _)
}
