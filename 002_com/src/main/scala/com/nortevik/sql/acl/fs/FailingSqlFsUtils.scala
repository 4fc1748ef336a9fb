/*
 * Fallback listing implementation whose ls always throws UnsupportedOperationException, whatever
 * arguments it gets.
 */
package com.nortevik.sql.acl.fs

import java.net.URI
import org.apache.hadoop.fs.FileStatus

class FailingSqlFsUtils extends SqlFsUtils {
  override def ls(uri: URI, maxResults: Option[Int]): Seq[FileStatus] = {
    throw new UnsupportedOperationException("LIST Operation not supported")
  }
}
