/*
 * Checks CloudFilesSetupOptionsUtils on cloud URIs: the bucket or container, the directory above
 * the first glob segment, and the store's name for each scheme. It also checks that an abfss
 * container needs the endpoint suffix functions.
 */
package com.nortevik.sql.cloudfiles.options

import java.net.URI

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.cloudfiles.errors.CloudFilesThrowable

/** Cloud paths: store type, bucket or container, and the directory above the first glob. */
class CloudFilesSetupOptionsUtilsSuite {
  import CloudFilesSetupOptionsUtils._

  @Test
  def bucketAndNonGlobDirectory(): Unit = {
    assertEquals(Some("b"), resolveBucketOrContainer(new URI("s3://b/k")))
    assertEquals("s3://b/a/", getNonGlobDirectory("s3://b/a/*/c"))
    assertEquals("bucket", storeName(new URI("gs://g/k")))
    assertEquals("container", storeName(new URI("abfss://c@acct.dfs.core.windows.net/k")))
  }

  @Test
  def abfsContainerNeedsTheEndpointSuffixes(): Unit = {
    val uri = new URI("abfss://c@acct.dfs.core.windows.net/k")
    assertEquals(Some("c@acct"), resolveBucketOrContainer(
      uri, Some(() => "blob.core.windows.net"), Some(() => "dfs.core.windows.net")))
    val e = assertThrows(classOf[Throwable], () => resolveBucketOrContainer(uri))
    assertTrue(e.isInstanceOf[CloudFilesThrowable])
  }
}
