package com.nortevik.sql.managedcatalog

import com.nortevik.sql.managedcatalog.Privilege.{metastorePrivileges, storageLocationPrivileges}
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}

/**
 * An object of the catalog that privileges are granted on.
 */
sealed trait Securable {
  /** The privileges that can be granted on this securable. */
  val validPrivileges: Set[Privilege]

  /** The name of the securable, qualified by its enclosing catalog and schema. */
  def name: String

  /** The kind of securable, as SQL names it. */
  def typeName: String

  /** The securable itself and the securables that enclose it. */
  def deriveSecurables: Set[Securable]
}

/**
 * Implementers must define catalog and schema on top of Securable's members.
 */
trait TableOrFunctionSecurable extends Securable {
  def catalog: String
  def schema: String
}

/**
 * The metastore.
 */
case class MetastoreSecurable() extends Securable {
  override val validPrivileges: Set[Privilege] = metastorePrivileges

  override def name: String = "METASTORE"

  override def typeName: String = "METASTORE"

  override def deriveSecurables: Set[Securable] = Set(MetastoreSecurable())
}

/**
 * Catalog.
 * @param catalog name of the catalog
 */
case class CatalogSecurable(catalog: String) extends Securable {
  override val validPrivileges: Set[Privilege] = Set(Usage, Create)

  override def name: String = catalog

  override def typeName: String = "CATALOG"

  override def deriveSecurables: Set[Securable] = Set(new CatalogSecurable(catalog))
}

/**
 * Schema.
 */
case class SchemaSecurable(catalog: String, schema: String) extends Securable {
  override val validPrivileges: Set[Privilege] = Set(Usage, Create, CreateTable, CreateVolume)

  /**
   * For example, catalog "main" and schema "default" give "main.default".
   */
  override def name: String = s"${catalog}.${schema}"

  override def typeName: String = "SCHEMA"

  override def deriveSecurables: Set[Securable] = Set(
    new CatalogSecurable(catalog),
    new SchemaSecurable(catalog, schema)
  )
}

/**
 * Identifies a table or view.
 */
case class TableSecurable(catalog: String, schema: String, table: String)
    extends TableOrFunctionSecurable {
  override val validPrivileges: Set[Privilege] = Set(Select, Modify)

  override def name: String = s"${catalog}.${schema}.${table}"

  override def typeName: String = "TABLE"

  def identifier: TableIdentifier = TableIdentifier(table, Some(schema), Some(catalog))

  override def deriveSecurables: Set[Securable] = Set(
    new CatalogSecurable(catalog),
    new SchemaSecurable(catalog, schema),
    new TableSecurable(catalog, schema, table)
  )
}

/**
 * Volume.
 */
case class VolumeSecurable(catalog: String, schema: String, volume: String) extends Securable {
  override val validPrivileges: Set[Privilege] = Set(ReadVolume, WriteVolume)

  override def name: String = s"${catalog}.${schema}.${volume}"

  override def typeName: String = "VOLUME"

  override def deriveSecurables: Set[Securable] = Set(
    new CatalogSecurable(catalog),
    new SchemaSecurable(catalog, schema),
    new VolumeSecurable(catalog, schema, volume)
  )
}

/**
 * Identifies a function.
 */
case class FunctionSecurable(catalog: String, schema: String, function: String)
    extends TableOrFunctionSecurable {
  override val validPrivileges: Set[Privilege] = Set(Execute)

  /**
   * For example, catalog "main", schema "default" and function "f" give "main.default.f".
   */
  override val name: String = s"${catalog}.${schema}.${function}"

  override def typeName: String = "FUNCTION"

  def identifier: FunctionIdentifier =
    // FunctionIdentifier takes the function name first, then schema, then catalog, which is the
    // reverse of this class's field order.
    new FunctionIdentifier(function, Some(schema), Some(catalog))

  def getCatalogSecurable: CatalogSecurable = new CatalogSecurable(catalog)

  def getSchemaSecurable: SchemaSecurable = new SchemaSecurable(catalog, schema)

  /**
   * The set of Securables implied by this Securable: the enclosing catalog and schema,
   * and the function itself.
   */
  override def deriveSecurables: Set[Securable] = Set(
    new CatalogSecurable(catalog),
    new SchemaSecurable(catalog, schema),
    new FunctionSecurable(catalog, schema, function)
  )
}

/**
 * External location.
 * @param name name of the external location
 */
case class ExternalLocationSecurable(name: String) extends Securable {
  /**
   * External locations and storage credentials use the same privilege set, so changing
   * storageLocationPrivileges affects both.
   */
  override val validPrivileges: Set[Privilege] = storageLocationPrivileges

  override def typeName: String = "EXTERNAL LOCATION"

  /**
   * Has no enclosing catalog or schema, so it derives only itself.
   */
  override def deriveSecurables: Set[Securable] = Set(new ExternalLocationSecurable(name))
}

/**
 * Storage credential.
 * @param name name of the storage credential
 */
case class StorageCredentialSecurable(name: String) extends Securable {
  override val validPrivileges: Set[Privilege] = storageLocationPrivileges

  override def typeName: String = "STORAGE CREDENTIAL"

  override def deriveSecurables: Set[Securable] = Set(new StorageCredentialSecurable(name))
}

/**
 * Share.
 * @param name name of the share
 */
case class ShareSecurable(name: String) extends Securable {
  /**
   * No privilege is listed as valid for shares, so nothing passes as a valid share privilege here.
   */
  override val validPrivileges: Set[Privilege] = Set.empty

  override def typeName: String = "SHARE"

  override def deriveSecurables: Set[Securable] = Set(new ShareSecurable(name))
}

/**
 * Recipient.
 * @param name name of the recipient
 */
case class RecipientSecurable(name: String) extends Securable {
  override val validPrivileges: Set[Privilege] = Set.empty

  override def typeName: String = "RECIPIENT"

  override def deriveSecurables: Set[Securable] = Set(new RecipientSecurable(name))
}

/**
 * Provider.
 * @param name name of the provider
 */
case class ProviderSecurable(name: String) extends Securable {
  override val validPrivileges: Set[Privilege] = Set.empty

  override def typeName: String = "PROVIDER"

  override def deriveSecurables: Set[Securable] = Set(new ProviderSecurable(name))
}
