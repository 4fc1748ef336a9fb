package com.nortevik.sql.managedcatalog

import org.apache.hadoop.fs.Path

// Credential handler that injects no credential
class NoOPTableCredentialHandler extends
  ExternalTableCredentialHandler {

  // Only resolves the table location; no credential is injected
  override final def injectCredential(tableObject: TableObject): Path = {
    // For a DSV2Table, location throws unless the table is external.
    new Path(tableObject.location)
  }
}
