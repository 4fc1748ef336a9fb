package com.nortevik.sql.managedcatalog

/**
 * Implementers must define catalog and schema on top of Securable's members.
 */
trait TableOrFunctionSecurable extends Securable {
  def catalog: String
  def schema: String
}
