/*
 * Three listing states; ListingMetrics starts in IN_PROGRESS by default.
 */
package com.nortevik.sql.cloudfiles.utils

object ListingStatus extends Enumeration {
  type ListingStatus = Value

  val IN_PROGRESS, SUCCEEDED, INTERRUPTED = Value
}
