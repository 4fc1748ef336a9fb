/*
 * Delta is a singleton DataSourceFormat whose name string is lowercase "delta".
 */
package com.nortevik.sql.managedcatalog

/** Delta Lake
  */
case object Delta extends DataSourceFormat {
  override val name: String = "delta"
}
