/*
 * Defines a singleton DeltaSharingScope whose name string is "internal".
 */
package com.nortevik.sql.managedcatalog

case object Internal extends DeltaSharingScope {
  override val name: String = "internal"
}
