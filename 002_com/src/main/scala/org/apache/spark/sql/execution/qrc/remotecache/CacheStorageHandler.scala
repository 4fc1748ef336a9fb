package org.apache.spark.sql.execution.qrc.remotecache

import com.nortevik.sql.cloudfetch.{CloudPresignedUrlHandler, CloudStoreHandlerException}

import org.apache.spark.internal.Logging

/**
 * Handles all cache file related I/O operations.
 */
private class CacheStorageHandler(urlHandler: CloudPresignedUrlHandler) extends Logging {

  /**
   * This reads the same way as downloadMetadataFile and returns the whole file as one array, so
   * the full contents are held in memory at once.
   */
  def downloadResult(filePath: String): Array[Byte] = {
    val (contents, _) = urlHandler.read(filePath)
    contents
  }

  def downloadMetadataFile(filePath: String): Array[Byte] = {
    val (contents, _) = urlHandler.read(filePath)
    contents
  }

  /**
   * Uploads a metadata file to cloud storage as per `filePath`.
   *
   * @param filePath The cloud storage path where the file is uploaded to.
   * @param contents The file contents in bytes.
   * @throws CloudStoreHandlerException
   */
  @throws[CloudStoreHandlerException]
  def uploadMetadataFile(filePath: String, contents: Array[Byte]): Unit = {
    urlHandler.write(filePath, contents)
  }

  /**
   * Uploads a inline query results file to cloud storage.
   *
   * @param contents The file contents in bytes.
   * @return The cloud storage file path derived from `CloudPresignedUrlHandler`.
   * @throws CloudStoreHandlerException
   */
  @throws[CloudStoreHandlerException]
  def uploadInlineResults(contents: Array[Byte]): String = {
    // The handler picks the upload path, so callers must keep the returned path to read these
    // results back with downloadResult.
    val (filePath, _) = urlHandler.write(contents)
    filePath
  }
}
