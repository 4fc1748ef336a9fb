/*
 * Supplies one shared SqlFsUtils, built on first access to utils by loading
 * com.nortevik.sql.SqlFsUtilsImpl reflectively through its no-argument constructor, else a
 * fallback whose listing always fails.
 */
package com.nortevik.sql.acl.fs

import java.net.URI

import org.apache.hadoop.fs.FileStatus
import org.slf4j.LoggerFactory

trait SqlFsUtils {
  def ls(uri: URI, maxResults: Option[Int]): Seq[FileStatus]
}

object SqlFsUtils {
  private lazy val log = LoggerFactory.getLogger(classOf[SqlFsUtils])

  lazy val utils: SqlFsUtils = {
    try {
      Class.forName("com.nortevik.sql.SqlFsUtilsImpl")
        .getConstructor().newInstance().asInstanceOf[SqlFsUtils]
    } catch {
      // Only a missing class falls back; other reflection failures propagate.
      case e: ClassNotFoundException =>
        log.warn("can't load SqlFsUtilsImpl constructor", e)
        new FailingSqlFsUtils()
    }
  }
}
