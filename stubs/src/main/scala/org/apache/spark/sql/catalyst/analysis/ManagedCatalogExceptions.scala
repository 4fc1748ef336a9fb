// Stands in for the exceptions of the catalog service's objects that the private fork of Spark
// added beside NoSuchTableException.
package org.apache.spark.sql.catalyst.analysis

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.TableIdentifier

class NoSuchMetastoreException
  extends AnalysisException("No metastore is assigned to this workspace")

class NoSuchCatalogException(catalog: String)
  extends AnalysisException(s"Catalog '$catalog' not found")

class NoSuchVolumeException(catalog: String, schema: String, volume: String)
  extends AnalysisException(s"Volume '$catalog.$schema.$volume' not found")

class NoSuchColumnException(table: String, column: String)
  extends AnalysisException(s"Column '$column' not found in table '$table'")

class NoSuchConstraintException(table: TableIdentifier, constraint: String)
  extends AnalysisException(s"Constraint '$constraint' not found on table '$table'")

class NoSuchExternalLocationException(name: String)
  extends AnalysisException(s"External location '$name' not found")

class NoSuchStorageCredentialException(name: String)
  extends AnalysisException(s"Storage credential '$name' not found")

class NoSuchShareException(name: String)
  extends AnalysisException(s"Share '$name' not found")

class NoSuchRecipientException(name: String)
  extends AnalysisException(s"Recipient '$name' not found")

class NoSuchProviderException(name: String)
  extends AnalysisException(s"Provider '$name' not found")

class NoSuchUserException(name: String)
  extends AnalysisException(s"User '$name' not found")

class NoParentExternalLocationForPathException(path: String)
  extends AnalysisException(s"No external location contains the path '$path'")

class NoStorageLocationForVolumeException(catalog: String, schema: String, volume: String)
  extends AnalysisException(s"Volume '$catalog.$schema.$volume' has no storage location")

class CatalogAlreadyExistsException(catalog: String)
  extends AnalysisException(s"Catalog '$catalog' already exists")

class VolumeAlreadyExistsException(catalog: String, schema: String, volume: String)
  extends AnalysisException(s"Volume '$catalog.$schema.$volume' already exists")

class ConstraintAlreadyExistsException(table: String, constraint: String)
  extends AnalysisException(s"Constraint '$constraint' already exists on table '$table'")

class ExternalLocationAlreadyExistsException(name: String)
  extends AnalysisException(s"External location '$name' already exists")

class ExternalLocationPathAlreadyExistsException(path: String)
  extends AnalysisException(s"An external location for the path '$path' already exists")

class StorageCredentialAlreadyExistsException(name: String)
  extends AnalysisException(s"Storage credential '$name' already exists")

class ShareAlreadyExistsException(name: String)
  extends AnalysisException(s"Share '$name' already exists")

class RecipientAlreadyExistsException(name: String)
  extends AnalysisException(s"Recipient '$name' already exists")

class ProviderAlreadyExistsException(name: String)
  extends AnalysisException(s"Provider '$name' already exists")
