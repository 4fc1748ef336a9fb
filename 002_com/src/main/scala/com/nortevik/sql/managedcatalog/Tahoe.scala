/*
 * Tahoe is a singleton DataSourceFormat whose name string is lowercase "tahoe".
 */
package com.nortevik.sql.managedcatalog

case object Tahoe extends DataSourceFormat {
  override val name: String = "tahoe"
}
