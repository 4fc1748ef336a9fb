package com.nortevik.sql.managedcatalog.command.personalstage

import org.apache.http.HttpResponse

/**
 * HTTP client that makes calls using a pre-signed URL.
 */
trait PresignedUrlHttpClient {

  /**
   * @param url to fetch file from, e.g.: a pre-signed URL
   * @param headers (OPTIONAL) headers to add to HTTP HEAD request to fetch a file
   * @return HTTP response
   */
  def httpHead(url: java.net.URL, headers: Map[String, String]): HttpResponse

}
