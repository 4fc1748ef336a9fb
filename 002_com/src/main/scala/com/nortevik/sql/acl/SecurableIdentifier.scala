/*
 * Turns the identifier that a permission or tag statement wrote into the securable it names,
 * filling the parts the statement left out from the session catalog. toV1orV2Securable matches on
 * the identifier's case class. Catalog, schema, table and function identifiers are qualified and
 * then split by isBuiltinCatalog into legacy securables (Left) or managed-catalog securables
 * (Right). Anonymous-function and any-file identifiers always give Left; metastore, volume,
 * external location, storage credential, recipient, share and provider identifiers always give
 * Right. The companion apply overloads build table and function identifiers from one, two or three
 * written parts.
 */
package com.nortevik.sql.acl

import com.nortevik.sql.managedcatalog
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog

import org.apache.spark.sql.catalyst.{SchemaIdentifier, TableIdentifier, VolumeIdentifier}

/**
 * An object that a permission or tag statement names, as the statement wrote it: parts that the
 * statement left out are None.
 */
sealed trait SecurableIdentifier {

  /**
   * The securable that the statement names, qualified with the session's current catalog and
   * schema: a securable of table access control (Left) when it lies in the legacy catalog, else a
   * securable of the managed catalog (Right).
   */
  def toV1orV2Securable(
      mcsc: ManagedCatalogSessionCatalog): Either[Securable, managedcatalog.Securable] = {
    // The trait is sealed, so the compiler warns when this match misses a case class; a new
    // identifier type needs its own case here.
    this match {
      case CatalogSecurableIdentifier(name) =>
        // With no name written, the session's current catalog is used, so the result depends on
        // the catalog set when the statement runs.
        val catalog = name.getOrElse(mcsc.getCurrentCatalog)
        if (mcsc.isBuiltinCatalog(catalog)) Left(Catalog)
        else Right(managedcatalog.CatalogSecurable(catalog))
      case SchemaSecurableIdentifier(catalog, schema) =>
        val qualified = mcsc.qualifyIdentifier(SchemaIdentifier(schema, catalog))
        // `.get` throws NoSuchElementException if the qualified schema identifier comes back
        // without a catalog.
        if (mcsc.isBuiltinCatalog(qualified.catalog.get)) Left(Database(qualified.schema))
        else Right(managedcatalog.SchemaSecurable(qualified.catalog.get, qualified.schema))
      case TableSecurableIdentifier(catalog, schema, table) =>
        val qualified = mcsc.qualifyIdentifier(TableIdentifier(table, schema, catalog))
        // Unlike the schema case, a qualified table identifier without a catalog falls back to the
        // current catalog; the database is still read with `.get`.
        val qualifiedCatalog = qualified.catalog.getOrElse(mcsc.getCurrentCatalog)
        if (mcsc.isBuiltinCatalog(qualifiedCatalog)) {
          Left(Table(qualified.database.get, qualified.table))
        } else {
          Right(managedcatalog.TableSecurable(
            qualifiedCatalog, qualified.database.get, qualified.table))
        }
      // Function identifiers are not passed to qualifyIdentifier: the parts are filled here
      // directly. Only the schema and the name go through formatObjectName, not the catalog.
      case FunctionSecurableIdentifier(catalog, schema, function) =>
        val qualifiedCatalog = catalog.getOrElse(mcsc.getCurrentCatalog)
        val qualifiedSchema = mcsc.formatObjectName(schema.getOrElse(mcsc.getCurrentDatabase))
        // Example: FunctionSecurableIdentifier(None, None, "f") takes the current catalog, the
        // formatted current database and formatObjectName("f").
        val name = mcsc.formatObjectName(function)
        if (mcsc.isBuiltinCatalog(qualifiedCatalog)) Left(Function(qualifiedSchema, name))
        else Right(managedcatalog.FunctionSecurable(qualifiedCatalog, qualifiedSchema, name))
      case AnonymousFunctionIdentifier => Left(AnonymousFunction)
      case AnyFileIdentifier => Left(AnyFile)
      case MetastoreSecurableIdentifier() => Right(managedcatalog.MetastoreSecurable())
      case VolumeSecurableIdentifier(volume) =>
        // The volume's catalog and schema are read with `.get` after qualifying.
        val qualified = mcsc.qualifyIdentifier(volume)
        Right(managedcatalog.VolumeSecurable(
          qualified.catalog.get, qualified.schema.get, qualified.volName))
      // These names are passed on as written, without qualifying or formatting.
      case ExternalLocationIdentifier(name) =>
        Right(managedcatalog.ExternalLocationSecurable(name))
      case StorageCredentialIdentifier(name) =>
        Right(managedcatalog.StorageCredentialSecurable(name))
      case RecipientIdentifier(name) => Right(managedcatalog.RecipientSecurable(name))
      case ShareIdentifier(name) => Right(managedcatalog.ShareSecurable(name))
      case ProviderIdentifier(name) => Right(managedcatalog.ProviderSecurable(name))
    }
  }
}

/**
 * A case class without parameters, so the match above needs `()` to match it.
 */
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

  /**
   * Example: TableSecurableIdentifier("s", "t") gives (None, Some("s"), "t"); toV1orV2Securable
   * fills in the catalog later.
   */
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

  /**
   * Example: FunctionSecurableIdentifier("s", "f") gives (None, Some("s"), "f"), and the catalog
   * comes from the session.
   */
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
