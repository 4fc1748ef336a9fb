package com.nortevik.sql.catalyst

/**
 * Takes the files a scan could not read (missing or corrupt) so that the scan can skip them; it
 * travels with the scan's input to the tasks.
 */
trait BadFilesWriter extends Serializable {

  /** Records that `path` could not be read because of `e`. */
  def addBadFile(path: String, e: Throwable): Unit

  /** Writes out what was recorded. */
  def close(): Unit
}
