package com.nortevik.spark.metrics

import org.apache.hadoop.fs.{FileSystem, FilterFileSystem}

/**
 * A file system that wraps another one to record metrics of its calls. The credential file
 * systems look through it to the wrapped file system.
 */
class FileSystemWithMetrics(wrapped: FileSystem) extends FilterFileSystem(wrapped) {

  /** The file system this one wraps. */
  def getWrappedFs: FileSystem = wrapped
}
