// Stand-in for the object-store client file system behind the shaded ADLS Gen2 file systems
// (`abfs`, `abfss`), whose store can't be had here: the Hadoop local file system under the
// scheme's URI, so that `<scheme>://container@account/dir/file` is `/dir/file` on the local disk.
package com.nortevik.service

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.RawLocalFileSystem

/**
 * A Hadoop file system for `scheme` whose paths are those of the local file system.
 */
class FSClient(scheme: String) extends RawLocalFileSystem {

  /** The scheme and authority this file system was initialized with. */
  private var uri: URI = _

  override def getScheme: String = scheme

  override def getUri: URI = if (uri == null) URI.create(s"$scheme:///") else uri

  override def initialize(name: URI, conf: Configuration): Unit = {
    super.initialize(name, conf)
    uri = new URI(scheme, name.getAuthority, "/", null, null)
    // The working directory set when the instance was built had no authority yet.
    setWorkingDirectory(getInitialWorkingDirectory)
  }
}
