/*
 * Holds one secret's key name, built from each listed secret's key field.
 */
package com.nortevik.service

import org.apache.spark.sql.catalyst.DefinedByConstructorParams

case class SecretMetadata(key: String) extends DefinedByConstructorParams
