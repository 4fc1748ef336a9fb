package com.nortevik.sql.cloudfetch

import com.nortevik.spark.DatabricksSparkConf.CLOUD_PRESIGNED_URL_REQUESTER_CLASS_NAME
import org.apache.spark.SparkConf
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.SparkExceptionEdge.SparkRuntimeException
import org.apache.spark.util.{UtilsEdge => Utils}

/***
 * CloudPresignedUrlRequester is used to send off a presigned URL request when making
 * a PUT/GET to the cloud store. A new instance of this trait is created from the configured
 * class name, hence why we use creator here.
 */
trait CloudPresignedUrlRequester {
  /**
   * Interface method to requestUploadUrl, in result of which specific implementation for concrete
   * requester need to implement
   *
   * @return PresignedUploadUrl
   */
  def requestUploadUrl(): PresignedUploadUrl

  /**
   * The default returns null, so callers must handle null from requesters that do not override
   * this.
   */
  def requestUploadUrlWithRetention(retentionMs: Long): PresignedUploadUrl = null

  /**
   * Interface method to requestUploadUrlForPath, in result of which specific implementation for
   * concrete requester need to implement
   *
   * @return PresignedUploadUrl
   */
  def requestUploadUrlForPath(filePath: String): PresignedUploadUrl = null

  /**
   * Interface method to requestDownloadUrl, in result of which specific implementation for concrete
   * requester need to implement
   *
   * @return url of the file
   */
  def requestDownloadUrls(secretFilePaths: Seq[String]): Seq[String]

  /**
   * Interface method to requestDownloadUrlsWithExpiry, in result of which specific implementation for concrete
   * requester need to implement
   *
   * @return a Sequence of [[PresignedDownloadUrl]]s which includes the URLs and the corresponding expiry times.
   */
  def requestDownloadUrlsWithExpiry(secretFilePaths: Seq[String]): Seq[PresignedDownloadUrl] = Nil

  /**
   * Indicates whether CloudFetch is supported in the current environment.
   *
   * The default implementation is to return SUPPORTED.
   *
   * @return whether CloudFetch is supported in the current environment and the reason why it is not
   *         supported.
   */
  def requestCloudFetchSupport(): CloudFetchSupport = {
    CloudFetchSupport(CloudFetchSupport.SUPPORTED, None)
  }
}

object CloudPresignedUrlRequester {

  /**
   * Each call of the returned function loads the class and builds a fresh instance with its no-arg
   * constructor. A missing class name throws only then, not here.
   */
  def newCreator(conf: SparkConf): () => CloudPresignedUrlRequester = () => {
    // Take class name to load CloudPresignedUrlRequester instance
    conf.get(CLOUD_PRESIGNED_URL_REQUESTER_CLASS_NAME)
      .map(Utils.classForName(_).newInstance().asInstanceOf[CloudPresignedUrlRequester])
      .getOrElse(
        // Raise exception when CloudPresignedUrlRequester implementation class name not found
        throw new SparkRuntimeException(
          "_LEGACY_ERROR_TEMP_DBR_0203",
          Map("cloudPresignedUrlRequesterClassName" -> s"${CLOUD_PRESIGNED_URL_REQUESTER_CLASS_NAME.key}")
        )
      )
  }

  @volatile private var instance: CloudPresignedUrlRequester = _

  /**
   * The first check skips the lock once built. The second check under the lock stops two threads
   * each creating one. The conf is read only on the first creation and ignored afterwards.
   */
  def getInstance(conf: SparkConf): CloudPresignedUrlRequester = {
    if (instance != null) {
      instance
    } else {
      this.synchronized {
        if (instance == null) {
          instance = newCreator(conf)()
        }
        instance
      }
    }
  }

  /**
   * The next getInstance builds a new requester from whatever conf it is passed then.
   */
  def reset(): Unit = {
    instance = null
  }

  def isNull(): Boolean = {
    instance == null
  }
}
