/*
 * A read-only Hadoop FileSystem for the idbfs scheme, whose file paths carry a pre-signed HTTPS
 * URL followed by a final "_file_size_=N" segment. Opening such a path decodes it back into URL
 * and size and streams the bytes through a shared pooled HTTP client. Status calls on encoded
 * paths are answered from the path alone, while any other path is treated as a directory listed
 * through IdbfsClient. Retry count, timeout and the HTTP client are lazy and are read from the
 * Hadoop configuration on first use, so a bad setting throws IllegalArgumentException at the first
 * call that needs it. Writing and namespace changes throw UnsupportedOperationException.
 */
package com.nortevik.io.idbfs

import java.net.URI
import java.util.concurrent.TimeUnit

import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder}
import org.apache.spark.network.util.JavaUtils

import org.apache.hadoop.fs.{FileStatus, FSDataInputStream, FSDataOutputStream, FileSystem, Path, PathFilter}
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.Progressable

import com.nortevik.common.client.{BasicIdbfsHttpClient, IdbfsHttpClient}

class IdbfsFileSystem extends FileSystem {
  import IdbfsFileSystem._

  override def getScheme(): String = SCHEME

  override def getUri(): URI = URI.create(s"$SCHEME:///")

  /**
   * Defaults to 10 and is passed to every stream and listing call, since the HTTP client itself is
   * built with automatic retries disabled; zero is accepted.
   */
  private lazy val numRetries: Int = {
    val numRetries = getConf.getInt("spark.databricks.idbfs.network.numRetries", 10)
    if (numRetries < 0) {
      throw new IllegalArgumentException("spark.databricks.idbfs.network.numRetries must not be negative")
    }
    numRetries
  }

  /**
   * The setting is parsed as a time string in seconds, so "120s" gives 120 and "2m" gives 120; the
   * upper bound keeps the Int conversion below from wrapping.
   */
  private lazy val timeoutInSeconds: Int = {
    val timeoutStr = getConf.get("spark.databricks.idbfs.network.timeout", "120s")
    val timeout = JavaUtils.timeStringAs(timeoutStr, TimeUnit.SECONDS)
    if (timeout < 0) {
      throw new IllegalArgumentException("spark.databricks.idbfs.network.timeout must not be negative")
    }
    if (timeout > Int.MaxValue) {
      throw new IllegalArgumentException(s"spark.databricks.idbfs.network.timeout is too big: $timeoutStr")
    }
    timeout.toInt
  }

  /**
   * One pool serves both the input streams from open and the listing client, and the same timeout
   * is used for connecting, leasing a pooled connection and socket reads.
   */
  private lazy val httpClient: CloseableHttpClient = {
    val maxConnections = getConf.getInt("spark.databricks.idbfs.network.maxConnections", 64)
    if (maxConnections < 0) {
      throw new IllegalArgumentException("spark.databricks.idbfs.network.maxConnections must not be negative")
    }
    val requestBuilder = RequestConfig.custom()
      .setConnectTimeout(timeoutInSeconds * 1000)
      .setConnectionRequestTimeout(timeoutInSeconds * 1000)
      .setSocketTimeout(timeoutInSeconds * 1000)
    HttpClientBuilder.create
      .setMaxConnTotal(maxConnections)
      .setMaxConnPerRoute(maxConnections)
      .setDefaultRequestConfig(requestBuilder.build)
      .disableAutomaticRetries()
      // Retries are done by the callers, using numRetries
      .build()
  }

  private lazy val client = new IdbfsClient(IdbfsHttpClient.getOrCreate(Some(new BasicIdbfsHttpClient(httpClient))))

  /**
   * decode throws IllegalArgumentException for paths without the size segment; the stream's length
   * comes from that segment, and bufferSize is not used.
   */
  override def open(f: Path, bufferSize: Int): FSDataInputStream = {
    val path = decode(f)
    new FSDataInputStream(
      new RandomAccessHttpInputStream(httpClient, path.url, path.size, statistics, numRetries))
  }

  override def create(f: Path, permission: FsPermission, overwrite: Boolean, bufferSize: Int,
      replication: Short, blockSize: Long, progress: Progressable): FSDataOutputStream = {
    throw new UnsupportedOperationException("create")
  }

  override def append(f: Path, bufferSize: Int, progress: Progressable): FSDataOutputStream = {
    throw new UnsupportedOperationException("append")
  }

  override def rename(src: Path, dst: Path): Boolean = {
    throw new UnsupportedOperationException("rename")
  }

  override def delete(f: Path, recursive: Boolean): Boolean = {
    throw new UnsupportedOperationException("delete")
  }

  /**
   * An encoded path is a single file, so it lists as its own status; otherwise the listing key
   * comes from the unqualified path.
   */
  override def listStatus(f: Path): Array[FileStatus] = {
    val path = makeQualified(f)
    if (isEncodedUrlPath(path.toString)) {
      Array(getFileStatus(f))
    } else {
      val rawPath = extractDataPath(f.toString)
      client.getFiles(rawPath, numRetries).map(_.toFileStatus).toArray
    }
  }

  override def setWorkingDirectory(new_dir: Path): Unit = {
    throw new UnsupportedOperationException("setWorkingDirectory")
  }

  override def getWorkingDirectory(): Path = new Path(getUri)

  override def mkdirs(f: Path, permission: FsPermission): Boolean = {
    throw new UnsupportedOperationException("mkdirs")
  }

  override def getFileStatus(f: Path): FileStatus = {
    val path = makeQualified(f)
    if (isEncodedUrlPath(path.toString)) {
      decode(path).toFileStatus
    } else {
      // The listing result is discarded; only the request and any exception it throws matter here.
      client.getFiles(extractDataPath(path.toString), numRetries)
      // anything that is not an encoded URL path is reported as a directory
      new FileStatus(
        0L, // length
        true, // isDirectory
        0, // blockReplication
        1L, // blockSize
        0L, // modificationTime
        path)
    }
  }

  /**
   * No wildcard expansion: the pattern is taken as a literal path and the filter is ignored.
   */
  override def globStatus(pathPattern: Path): Array[FileStatus] = {
    Array(getFileStatus(pathPattern))
  }

  override def globStatus(pathPattern: Path, pathFilter: PathFilter): Array[FileStatus] = {
    Array(getFileStatus(pathPattern))
  }

  override def close(): Unit = {
    try {
      // finally makes sure the HTTP client is closed even when the parent close throws.
      super.close()
    } finally {
      httpClient.close()
    }
  }
}

object IdbfsFileSystem {

  val SCHEME = "idbfs"
  val HTTP_SCHEME = "https"
  val FILE_SIZE_KEY = "_file_size_"
  val CLOUD_FETCH_GC_ROOT = "ingestion"

  def decode(path: Path): PresignedUrlPath = {
    val pathStr = path.toString
    if (!isEncodedUrlPath(pathStr)) {
      throw new IllegalArgumentException(s"$path is not a valid idbfs path based on a pre-signed URL")
    }
    val stripped = stripScheme(pathStr)
    val segments = stripped.split("/")
    val size = segments.last.split("=").last.toLong
    val presignedUrl = s"$HTTP_SCHEME://" + segments.dropRight(1).mkString("/")
    PresignedUrlPath(presignedUrl, size)
  }

  def isEncodedUrlPath(path: String): Boolean = {
    val segments = path.split("/")
    // matches needs the whole last segment to fit, so "_file_size_=42" passes while "_file_size_="
    // or "_file_size_=4x" fails.
    segments.size > 1 && segments.last.matches(s"^$FILE_SIZE_KEY=[0-9]+")
  }

  /**
   * For paths under /ingestion/, keeps the part after it: the first two segments
   * and the first two '_'-separated parts of the third. Other paths only lose the scheme.
   */
  def extractDataPath(pathStr: String) = {
    // Example: "idbfs:/x/ingestion/a/b/c_d_e/f" takes the part after the last "/ingestion/",
    // giving segments a, b, c_d_e, f, and returns "a/b/c_d".
    val pattern = s"/$CLOUD_FETCH_GC_ROOT/"
    if (pathStr.contains(pattern)) {
      val segments = pathStr.split(pattern).last.split("/")
      assert(segments.size >= 3, s"unrecognized path format: $pathStr")
      val lastSegment = segments(2).split("_").take(2).mkString("_")
      s"${segments(0)}/${segments(1)}/$lastSegment"
    } else {
      stripScheme(pathStr)
    }
  }

  def stripScheme(pathString: String): String = {
    // The three-slash prefix must be removed first; stripping "idbfs:/" first would leave a
    // leading "//".
    pathString.stripPrefix(SCHEME + ":///").stripPrefix(SCHEME + ":/")
  }

  case class PresignedUrlPath(url: String, size: Long) {
    def encode: String = {
      val urlBody = url.stripPrefix(HTTP_SCHEME + "://")
      s"$SCHEME:///$urlBody/$FILE_SIZE_KEY=$size"
    }

    def toPath: Path = new Path(encode)

    def toFileStatus: FileStatus = new FileStatus(
      size,
      false, // isDirectory
      0, // blockReplication
      1L, // blockSize
      0L, // modificationTime
      toPath)
  }
}
