/*
 * Csv is a singleton DataSourceFormat whose name string is lowercase "csv".
 */
package com.nortevik.sql.managedcatalog

case object Csv extends DataSourceFormat {
  override val name: String = "csv"
}
