/*
 * Formats a message behind a bracketed prefix that holds an optional request id and the error
 * class.
 */
package com.nortevik.sql.managedcatalog

object UCServiceExceptionsHelper{
  def getMessageWithId(requestId: Option[String],
      errorClass: String,
      errorSubClass: Option[String],
      message: String): String = {
    val requestIdStr = requestId.map(req => s"RequestId=$req ").getOrElse("")
    // For example, request Some("r1"), class "A" and subclass Some("B") give "[RequestId=r1
    // ErrorClass=A.B] msg".
    val errorClassStr = if (errorSubClass.nonEmpty) {
      s"ErrorClass=$errorClass.${errorSubClass.get}"
    } else {
      s"ErrorClass=$errorClass"
    }
    s"[$requestIdStr$errorClassStr] $message"
  }
}
