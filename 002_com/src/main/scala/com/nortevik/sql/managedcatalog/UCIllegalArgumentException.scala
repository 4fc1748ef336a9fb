/*
 * An illegal-argument error whose message is rendered from an error class and its parameters. It
 * reports that class and its subclass through ErrorClass.
 */
package com.nortevik.sql.managedcatalog

import org.apache.spark.{SparkThrowableHelperEdge => SparkThrowableHelper}

class UCIllegalArgumentException(
    errorClass: String,
    messageParameters: Map[String, String] = Map.empty,
    errorSubclass: Option[String] = None,
    cause: Option[Throwable] = None)
  extends IllegalArgumentException(
    SparkThrowableHelper.getMessage(errorClass, messageParameters),
    cause.orNull) with ErrorClass {
  override def getErrorClass: String = {
    errorClass
  }

  override def getErrorSubClass: Option[String] = errorSubclass
}
