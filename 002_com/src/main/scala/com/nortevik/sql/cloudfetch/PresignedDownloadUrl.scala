/*
 * Pairs a presigned download URL with the instant at which it expires.
 */
package com.nortevik.sql.cloudfetch

import java.time.Instant

case class PresignedDownloadUrl(url: String, expiryTime: Instant)
