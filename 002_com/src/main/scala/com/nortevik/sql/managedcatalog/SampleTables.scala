package com.nortevik.sql.managedcatalog

/**
 * The built-in catalog of sample tables.
 */
object SampleTables {
  val CATALOG_NAME = "samples"

  def isSampleTableCatalog(catalogName: String): Boolean =
    catalogName.equalsIgnoreCase(CATALOG_NAME)
}
