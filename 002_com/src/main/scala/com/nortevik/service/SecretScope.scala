/*
 * Holds one secret scope's name; getName returns the same value as name.
 */
package com.nortevik.service

import org.apache.spark.sql.catalyst.DefinedByConstructorParams

case class SecretScope(name: String) extends DefinedByConstructorParams {
  def getName(): String = name
}
