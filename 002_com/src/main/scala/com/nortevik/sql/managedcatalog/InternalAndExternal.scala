/*
 * Defines a singleton DeltaSharingScope whose name string is "internal_and_external".
 */
package com.nortevik.sql.managedcatalog

case object InternalAndExternal extends DeltaSharingScope {
  override val name: String = "internal_and_external"
}
