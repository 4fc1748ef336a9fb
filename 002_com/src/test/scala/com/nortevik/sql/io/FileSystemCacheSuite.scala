package com.nortevik.sql.io

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * FileSystemCache hands out one file system per scheme and authority, and fails for a path whose
 * file system cannot be created.
 */
class FileSystemCacheSuite {

  @Test
  def sharesOneFileSystemPerSchemeAndAuthority(): Unit = {
    val cache = new FileSystemCache(new Configuration())
    val a = cache.getFileSystemMaybeCached(new Path("file:/tmp/a"))
    val b = cache.getFileSystemMaybeCached(new Path("file:/tmp/b"))
    assertSame(a, b)
    assertEquals("file", a.getUri.getScheme)

    val e = assertThrows(classOf[java.io.IOException],
      () => cache.getFileSystemMaybeCached(new Path("nosuchscheme://host/c")))
    assertEquals("getFileSystem call failed for path: nosuchscheme://host/c", e.getMessage)
  }
}
