package com.nortevik.sql.cloudfiles.utils

import org.apache.hadoop.fs.{GlobPattern, Path}

import org.apache.spark.sql.SparkSession

import com.nortevik.sql.transaction.tahoe.SerializableFileStatus

/**
 * Listing of the files that a cloud files source reads.
 */
object CloudFilesFileOperations {

  /**
   * The files below `basePath` from `listing`, modified between `startTime` and `endTime`
   * (inclusive), matching `listingPathGlob` when one is given and not hidden. There is no native
   * lister here, so `listing` is used whether or not `useNativeListing` is set.
   */
  def listFiles(
      spark: SparkSession,
      basePath: Path,
      listingPathGlob: String,
      startTime: Long,
      endTime: Long,
      useNativeListing: Boolean,
      isHiddenFilePath: String => Boolean,
      listing: => Iterator[SerializableFileStatus]): Iterator[SerializableFileStatus] = {
    val glob = Option(listingPathGlob).map(new GlobPattern(_))
    listing.filter { file =>
      file.modificationTime >= startTime && file.modificationTime <= endTime &&
        glob.forall(_.matches(file.path)) && !isHiddenFilePath(file.path)
    }
  }
}
