package com.nortevik.sql.cloudfetch

/**
 * Indicates whether the CloudFetch reader side is supported by the current authentication token.
 *
 * @param status is the current status of support.
 * @param reason provides further details as to why CloudFetch (if not supported) is not supported.
 *               This is not required, hence why it is Option, but it should be present if status
 *               is NOT_SUPPORTED.
 */
case class CloudFetchSupport(status: CloudFetchSupport.Status, reason: Option[String])

object CloudFetchSupport {
  /**
   * Sealed, so a match over SUPPORTED and NOT_SUPPORTED is checked for exhaustiveness.
   */
  sealed trait Status
  case object SUPPORTED extends Status
  case object NOT_SUPPORTED extends Status
}
