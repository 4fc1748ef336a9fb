package com.nortevik.sql.cloudfetch

/**
 * A presigned URL to upload one file to, with the HTTP headers the upload must send and the
 * secret path under which the uploaded file can be read back.
 */
case class PresignedUploadUrl(url: String, headers: Seq[(String, String)], secretFilePath: String)
