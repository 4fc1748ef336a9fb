/*
 * Builds two errors through CloudFilesErrors and checks that each is a standard exception type,
 * that it reports its error class through CloudFilesThrowable, and that it keeps the named key in
 * its message or the original cause.
 */
package com.nortevik.sql.cloudfiles.errors

import java.io.IOException

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The cloud-files error factory: an error class and its parameters give a typed exception. */
class CloudFilesErrorsSuite {

  @Test
  def unknownOptionKeysNameTheKeys(): Unit = {
    val e = CloudFilesErrors.unknownOptionKeysError(Seq("a"))
    assertTrue(e.isInstanceOf[IllegalArgumentException])
    assertEquals("CF_UNKNOWN_OPTION_KEYS_ERROR", e.asInstanceOf[CloudFilesThrowable].getErrorClass)
    // The key passed as "a" appears with the cloudFiles. prefix.
    assertTrue(e.getMessage.contains("cloudFiles.a"), e.getMessage)
  }

  @Test
  def schemaLogWriteFailureKeepsItsCause(): Unit = {
    val cause = new IOException("disk full")
    val e = CloudFilesErrors.failedToWriteToSchemaLog("/s/_schemas", cause)
    assertTrue(e.isInstanceOf[IOException])
    assertSame(cause, e.getCause)
    assertEquals("CF_FAILED_TO_WRITE_TO_SCHEMA_LOG",
      e.asInstanceOf[CloudFilesThrowable].getErrorClass)
  }
}
