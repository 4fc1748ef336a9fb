/*
 * String values for the incremental listing option, matched ignoring case where read.
 */
package com.nortevik.sql.cloudfiles.options

object IncrementalListingMode {
  val TRUE = "true"
  val FALSE = "false"
  val AUTO = "auto"
  val ALL_OPTIONS = Seq(TRUE, FALSE, AUTO)
}
