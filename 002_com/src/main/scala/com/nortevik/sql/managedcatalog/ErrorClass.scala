/*
 * Lets an exception report an error class name and an optional subclass.
 */
package com.nortevik.sql.managedcatalog

trait ErrorClass {
  def getErrorSubClass: Option[String]

  def getErrorClass: String
}
