/*
 * Immutable case class value pairing an error code string with a message string.
 */
package com.nortevik.io.idbfs

case class IdbfsErrorResponse(
    error_code: String,
    message: String)
