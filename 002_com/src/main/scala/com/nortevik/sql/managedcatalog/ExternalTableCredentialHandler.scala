package com.nortevik.sql.managedcatalog

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.catalog.CatalogTableObjectEdge.CatalogTableObjectEdgeOps

trait ExternalTableCredentialHandler {
  /**
   * Property key under which a table carries its storage credential name.
   */
  val PROP_STORAGE_CREDENTIAL_NAME: String = CatalogTable.UNITY_CATALOG_STORAGE_CREDENTIAL_NAME

  /**
   * Check if the external table is applicable for credential injection
   * Throw exceptions for improper use of the credential
   */
  def isApplicableForCredential(table: TableObject): Boolean = {
    // Checked first, so path-based access returns false without raising errors even when a
    // credential property is set.
    if (table.isPathBasedAccess) {
      // Don't support CREDENTIAL syntax for path-based access
      // Note Path-based access doesn't have a table identifier
      false
    } else if (!table.isExternalTable) {
      // credential cannot be specified with a MANAGED table
      if (table.hasEscapeHatchCredential) {
        throw ManagedCatalogErrors.withCredentialNotSupportedForManagedTable
      }
      false
    } else {
      // table identifier present and an external table then...
      if (!table.isUnityCatalogObject) {
        // prohibit CREDENTIAL syntax for non-UC table
        if (table.hasEscapeHatchCredential) {
          throw ManagedCatalogErrors.withCredentialNotSupportedForHive
        }
      }
      // External non-UC tables without a credential property also reach here and count as
      // applicable.
      true // Handle the applicable credential
    }
  }

  /**
   * Inject and validate credential for the external table before any operation
   */
  def injectCredential(tableObject: TableObject): Path
}
