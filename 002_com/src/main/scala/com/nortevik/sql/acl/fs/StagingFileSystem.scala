package com.nortevik.sql.acl.fs

/**
 * The file system of staging paths. Paths that carry its scheme are already handled by it, so the
 * credential file systems do not wrap them.
 */
object StagingFileSystem {
  val SCHEME = "staging"
}
