/*
 * Closed set of three upload modes, plus a check for whether download applies.
 */
package com.nortevik.sql.execution.arrowcollect

sealed trait HybridUploadMode

object HybridUploadMode {
  case object DISABLE_UPLOAD extends HybridUploadMode
  case object FORCE_DRIVER_UPLOAD extends HybridUploadMode
  case object THRESHOLD_BASED_UPLOAD extends HybridUploadMode

  /**
   * Returns true for both FORCE_DRIVER_UPLOAD and THRESHOLD_BASED_UPLOAD.
   */
  def downloadEnabled(uploadMode: HybridUploadMode): Boolean = uploadMode != DISABLE_UPLOAD

}
