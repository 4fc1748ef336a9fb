package com.nortevik.io.idbfs

import java.io.{EOFException, IOException, InputStream}
import java.nio.charset.StandardCharsets

import org.apache.commons.io.IOUtils
import org.apache.hadoop.fs.{FSInputStream, FileSystem}
import org.apache.http.HttpStatus
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.{HttpGet, HttpRequestBase}
import org.apache.http.conn.EofSensorInputStream

import com.nortevik.utils.{RetryUtils, UnexpectedHttpStatus}

import org.apache.spark.internal.Logging

/**
 * A simple random access input stream that is backed by a HTTP server.
 *
 * This is designed specifically for IdbfsFileSystem, and retries failed requests.
 *
 * @param client a HTTP client.
 * @param uri the URL of the file.
 * @param contentLength the length of the file.
 * @param stats a Hadoop FileSystem statistics object used for tracking bytes read.
 * @param numRetries number of retries on read.
 * @param headers headers to be passed in when making read requests.
 */
class RandomAccessHttpInputStream(
    client: HttpClient,
    uri: String,
    contentLength: Long,
    stats: FileSystem.Statistics,
    numRetries: Int,
    headers: Map[String, String] = Map.empty)
  extends FSInputStream with Logging {
  /**
   * This is set once in close() and never cleared, so every later read, seek to a new position or
   * available() throws.
   */
  private var closed: Boolean = false
  private var pos: Long = 0
  private var currentStream: InputStream = null

  private def assertNotClosed(): Unit = if (closed) throw new IOException("Stream is closed!")

  override def seek(pos: Long): Unit = synchronized {
    // Seeking to the current position does nothing, not even the closed check.
    if (this.pos != pos) {
      assertNotClosed()
      reopen(pos)
    }
  }

  override def getPos(): Long = synchronized {
    pos
  }

  override def seekToNewSource(targetPos: Long): Boolean = false

  override def read(): Int = synchronized {
    assertNotClosed()
    if (currentStream == null) {
      reopen(pos)
    }
    val value = currentStream.read()
    // A -1 at end of stream advances neither pos nor the byte statistics.
    if (value >= 0) {
      pos += 1
    }
    if (stats != null && value >= 0) {
      stats.incrementBytesRead(1)
    }
    value
  }

  private def createHttpRequest(start: Long): HttpRequestBase = {
    val request = new HttpGet(uri)
    // HTTP Range header is inclusive on both start and end
    val rangeValue = s"bytes=$start-${contentLength - 1}"
    request.addHeader("Range", rangeValue)
    headers.foreach(kv => request.addHeader(kv._1, kv._2))
    request
  }

  override def read(buf: Array[Byte], off: Int, len: Int): Int = synchronized {
    assertNotClosed()
    if (currentStream == null) {
      reopen(pos)
    }
    val byteRead = currentStream.read(buf, off, len)
    if (byteRead > 0) {
      pos += byteRead
    }
    if (stats != null && byteRead > 0) {
      stats.incrementBytesRead(byteRead)
    }
    byteRead
  }

  private def reopen(pos: Long): Unit = {
    if (currentStream != null) {
      logDebug(s"Aborting old stream to open at pos $pos")
      abortCurrentStream()
    }

    if (pos < 0) {
      throw new EOFException(s"Cannot seek to a negative offset $pos")
    }
    // A zero-length file has no byte range to request, so it opens as an empty stream.
    if (contentLength == 0 && pos == 0) {
      currentStream = InputStream.nullInputStream()
      return
    }
    if (pos > contentLength - 1) {
      throw new EOFException(s"Attempted to seek or read past the end of the file $pos")
    }

    logDebug(s"Opening file $uri at pos $pos")

    val entity = RetryUtils.runWithExponentialBackoffRetry(
      numRetries,
      30000L,
      IdbfsClient.retriableErrors) {
      // Each attempt builds and sends its own request.
      val httpRequest = createHttpRequest(pos)
      val response = client.execute(httpRequest)
      val status = response.getStatusLine
      val entity = response.getEntity

      // we pretty much only expect HttpStatus.SC_PARTIAL_CONTENT. Everything else is an error.
      status.getStatusCode match {
        case HttpStatus.SC_PARTIAL_CONTENT => // expected
        case code =>
          // The error body is consumed and its stream closed before throwing, so the failed
          // response does not keep holding the connection.
          val errorBody = if (entity == null) {
            ""
          } else {
            val input = entity.getContent
            try {
              IOUtils.toString(input, StandardCharsets.UTF_8)
            } finally {
              input.close()
            }
          }
          throw new UnexpectedHttpStatus(
            s"HTTP request failed with status: $status $errorBody", code)
      }
      entity
    }

    currentStream = entity.getContent
    // The old stream was already aborted above, so if opening fails, currentStream stays null and
    // pos keeps its old value. The next read then reopens at that old position.
    this.pos = pos
  }

  override def available(): Int = synchronized {
    assertNotClosed()
    // Before the first read or seek no stream is open, so no bytes are buffered yet.
    if (currentStream == null) 0 else currentStream.available()
  }

  private def abortCurrentStream(): Unit = {
    if (currentStream != null) {
      currentStream match {
        case s: EofSensorInputStream =>
          // Calling this attempts to abort the underlying HTTP connection instead of putting
          // it into the connection pool
          s.abortConnection()
        case s => s.close()
      }
      currentStream = null
    }
  }

  override def close(): Unit = synchronized {
    if (!closed) {
      super.close()
      closed = true
      if (currentStream != null) {
        // With at most 4096 bytes left, draining them on close is cheap and keeps the connection
        // reusable.
        if (contentLength - pos <= 4096) {
          // Close, rather than abort, so that the http connection can be reused.
          currentStream.close()
          currentStream = null
        } else {
          // Abort, rather than just close, the underlying stream.  Otherwise, the
          // remaining bytes are read while closing the stream.
          abortCurrentStream()
        }
      }
    }
  }
}
