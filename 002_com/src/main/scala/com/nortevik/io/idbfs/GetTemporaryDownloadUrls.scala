/*
 * Immutable case class value holding a single directory string, compared by structural equality.
 */
package com.nortevik.io.idbfs

case class GetTemporaryDownloadUrls(directory: String)
