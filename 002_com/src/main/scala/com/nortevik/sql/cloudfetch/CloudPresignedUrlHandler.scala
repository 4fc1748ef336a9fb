package com.nortevik.sql.cloudfetch

import java.time.Instant

/***
  * A trait that defines methods for reading and writing to the different cloud storage providers.
  */
trait CloudPresignedUrlHandler extends Serializable {
  /**
    * Given a presigned URL, uploads the content.
    *
    * @param content        the content to be uploaded.
    * @param retainUntil    the time until which the stored content will be retained
    * @throws com.nortevik.sql.cloudfetch.CloudStoreHandlerException
    * @return a tuple(Path to file, size of the file contents in bytes)
    */
  @throws(classOf[CloudStoreHandlerException])
  def write(content : Array[Byte], retainUntil : Option[Instant] = None) : (String, Int);

  /**
    * Given a presigned URL and path for the file, uploads the content.
    *
    * @param filePath       the file path name to be uploaded.
    * @param content        the content to be uploaded.
    * @throws com.nortevik.sql.cloudfetch.CloudStoreHandlerException
    * @return a tuple(Path to file, size of the file contents in bytes)
    */
  @throws(classOf[CloudStoreHandlerException])
  def write(filePath: String, content : Array[Byte]) : (String, Int);

  /**
    * Given a path to a file, download the content.
    *
    * @param secretFilePath     path to the file to be downloaded.
    * @throws com.nortevik.sql.cloudfetch.CloudStoreHandlerException
    * @throws com.nortevik.sql.cloudfetch.FileNotFoundException
    * @return a tuple(file contents, size of the file contents in bytes)
    */
  @throws(classOf[CloudStoreHandlerException])
  @throws(classOf[FileNotFoundException])
  def read(secretFilePath : String) : (Array[Byte], Int);
}
