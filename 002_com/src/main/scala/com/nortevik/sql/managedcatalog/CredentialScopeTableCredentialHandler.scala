package com.nortevik.sql.managedcatalog

import com.nortevik.unity.CredentialScopeSQLHelper
import org.apache.hadoop.fs.Path

class CredentialScopeTableCredentialHandler extends
  ExternalTableCredentialHandler {

  // Inject and validate credential for the external table before any operation
  override final def injectCredential(table: TableObject): Path = {
    // For a DSV2Table, location throws unless the table is external, so call this only on
    // applicable tables.
    val path = new Path(table.location)
    // Register the table path access with the table's credential, if any
    CredentialScopeSQLHelper.registerCreateTableAccess(
      path, table.isUnityCatalogObject, table.credentialIDOpt)
    path
  }
}
