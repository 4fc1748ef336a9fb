/*
 * Storage kinds a source path can resolve to, each tagged with the noun for its top-level unit:
 * bucket, container or directory. Two kinds override toString with a display name, so string
 * interpolation shows that name instead of the object name.
 */
package com.nortevik.sql.cloudfiles.options

sealed trait CloudObjectStorePath { def storeType: String }
case object S3Path extends CloudObjectStorePath { override val storeType = "bucket" }
case object WASBPath extends CloudObjectStorePath { override val storeType = "container" }
case object ABFSPath extends CloudObjectStorePath { override val storeType = "container" }
case object ADLPath extends CloudObjectStorePath { override val storeType = "container" }
case object GCSPath extends CloudObjectStorePath { override val storeType = "bucket" }
case object LocalPath extends CloudObjectStorePath { override val storeType = "directory" }
case object DBFSV1Path extends CloudObjectStorePath {
  override val storeType = "bucket"
  override def toString(): String = "Databricks Community Edition"
}
case object IDBFSPath extends CloudObjectStorePath {
  override val storeType = "bucket"
  override def toString(): String = "Databricks Internal File System"
}
