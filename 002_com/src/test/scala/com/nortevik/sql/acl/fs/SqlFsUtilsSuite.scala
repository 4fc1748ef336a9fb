package com.nortevik.sql.acl.fs

import java.net.URI

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Without a file-listing implementation on the class path, the utilities still load, and each
 * listing fails with the unsupported operation.
 */
class SqlFsUtilsSuite {

  @Test
  def listingWithoutAnImplementationIsUnsupported(): Unit = {
    val e = assertThrows(classOf[UnsupportedOperationException],
      () => SqlFsUtils.utils.ls(new URI("dbfs:/tmp/d"), None))
    assertEquals("LIST Operation not supported", e.getMessage)
  }
}
