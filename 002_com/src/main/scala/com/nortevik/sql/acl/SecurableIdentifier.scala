package com.nortevik.sql.acl

import org.apache.spark.sql.catalyst.VolumeIdentifier

/**
 * An object that a permission or tag statement names, as the statement wrote it: parts that the
 * statement left out are None.
 */
sealed trait SecurableIdentifier

case class MetastoreSecurableIdentifier() extends SecurableIdentifier

case class CatalogSecurableIdentifier(name: Option[String]) extends SecurableIdentifier

case class SchemaSecurableIdentifier(catalog: Option[String], schema: String)
  extends SecurableIdentifier

object SchemaSecurableIdentifier {
  def apply(schema: String): SchemaSecurableIdentifier = SchemaSecurableIdentifier(None, schema)
}

case class TableSecurableIdentifier(catalog: Option[String], schema: Option[String], table: String)
  extends SecurableIdentifier

object TableSecurableIdentifier {
  def apply(table: String): TableSecurableIdentifier =
    TableSecurableIdentifier(None, None, table)

  def apply(schema: String, table: String): TableSecurableIdentifier =
    TableSecurableIdentifier(None, Some(schema), table)

  /** Outermost part first, as the name is written. */
  def apply(catalog: String, schema: String, table: String): TableSecurableIdentifier =
    TableSecurableIdentifier(Some(catalog), Some(schema), table)
}

case class FunctionSecurableIdentifier(
    catalog: Option[String],
    schema: Option[String],
    function: String)
  extends SecurableIdentifier

object FunctionSecurableIdentifier {
  def apply(function: String): FunctionSecurableIdentifier =
    FunctionSecurableIdentifier(None, None, function)

  def apply(schema: String, function: String): FunctionSecurableIdentifier =
    FunctionSecurableIdentifier(None, Some(schema), function)

  /** Outermost part first, as the name is written. */
  def apply(catalog: String, schema: String, function: String): FunctionSecurableIdentifier =
    FunctionSecurableIdentifier(Some(catalog), Some(schema), function)
}

/** Anonymous functions, as one securable. */
case object AnonymousFunctionIdentifier extends SecurableIdentifier

/** Any file, as one securable. */
case object AnyFileIdentifier extends SecurableIdentifier

case class ExternalLocationIdentifier(name: String) extends SecurableIdentifier

case class StorageCredentialIdentifier(name: String) extends SecurableIdentifier

case class VolumeSecurableIdentifier(volume: VolumeIdentifier) extends SecurableIdentifier

case class RecipientIdentifier(name: String) extends SecurableIdentifier

case class ShareIdentifier(name: String) extends SecurableIdentifier

case class ProviderIdentifier(name: String) extends SecurableIdentifier
