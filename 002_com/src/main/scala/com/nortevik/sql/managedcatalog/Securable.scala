package com.nortevik.sql.managedcatalog

import com.nortevik.sql.managedcatalog.Privilege.storageLocationPrivileges
import org.apache.spark.sql.catalyst.FunctionIdentifier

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
