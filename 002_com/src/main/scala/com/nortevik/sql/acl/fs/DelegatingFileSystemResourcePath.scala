/*
 * Wraps a path string as a resource whose type code is "p" and whose string form is the path
 * itself.
 */
package com.nortevik.sql.acl.fs

case class DelegatingFileSystemResourcePath(path: String)
    extends DelegatingFileSystemResource {
  def idType: String =
    DelegatingFileSystemResourcePath.PATH_TYPE
  override def toString: String = path
}

object DelegatingFileSystemResourcePath {
  val PATH_TYPE = "p"
}
