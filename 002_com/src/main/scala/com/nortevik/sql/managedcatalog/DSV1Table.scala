/*
 * Adapts a V1 catalog table to the TableObject view that credential handlers inspect. Kind,
 * location and storage credential name all come from the wrapped CatalogTable, and the credential
 * name is read from its ignored properties.
 */
package com.nortevik.sql.managedcatalog

import java.net.URI

import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTableType}
import org.apache.spark.sql.SparkSession

class DSV1Table(
  table: CatalogTable,
  protected val session: SparkSession) extends TableObject {

  override def isPathBasedAccess: Boolean = false
  override def isUnityCatalogObject: Boolean = mcsc.isUnityCatalogTable(table.identifier)
  override def isExternalTable: Boolean = table.tableType == CatalogTableType.EXTERNAL
  /**
   * The escape-hatch check only tests whether the credential key is present, so it can be true
   * even when getStorageCredential yields no name.
   */
  override def hasEscapeHatchCredential: Boolean =
      table.ignoredProperties.contains(ResolveWithCredential.PROP_STORAGE_CREDENTIAL_NAME)
  override def location: URI = table.location
  override def credentialNameOpt: Option[String] =
    ResolveWithCredential.getStorageCredential(table.ignoredProperties)
}
