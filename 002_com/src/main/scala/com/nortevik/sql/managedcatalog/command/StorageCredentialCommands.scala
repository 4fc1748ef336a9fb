package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.managedcatalog.StorageCredentialInfo

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.types.{LongType, StringType}

/**
 * A command on the storage credentials of the metastore, run by the catalog service.
 */
sealed trait StorageCredentialCommand extends ManagedCatalogCommand with IgnoreCachedData

/**
 * DROP STORAGE CREDENTIAL [IF EXISTS] name [FORCE]
 */
case class DropStorageCredentialCommand(credentialName: String, ifExists: Boolean, force: Boolean)
  extends StorageCredentialCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).dropStorageCredential(credentialName, ifExists, force)
    Seq.empty[Row]
  }
}

/**
 * ALTER STORAGE CREDENTIAL name RENAME TO newName
 */
case class AlterStorageCredentialNameCommand(credentialName: String, newCredentialName: String)
  extends StorageCredentialCommand {
  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).updateStorageCredential(
      credentialName, newCredentialName = Some(newCredentialName))
    Seq.empty[Row]
  }
}

/**
 * The columns of a storage credential as DESCRIBE and SHOW STORAGE CREDENTIALS list them, one row
 * a credential. The cloud identity itself is not shown.
 */
private[command] object StorageCredentialRows {
  val output: Seq[Attribute] = Seq(
    AttributeReference("name", StringType, nullable = false)(),
    AttributeReference("comment", StringType)(),
    AttributeReference("owner", StringType, nullable = false)(),
    AttributeReference("created_at", LongType, nullable = false)(),
    AttributeReference("created_by", StringType, nullable = false)(),
    AttributeReference("updated_at", LongType, nullable = false)(),
    AttributeReference("updated_by", StringType, nullable = false)()
  )

  def toRow(credential: StorageCredentialInfo): Row = Row(
    credential.name,
    credential.comment.orNull,
    credential.owner,
    credential.createdAt,
    credential.createdBy,
    credential.updatedAt,
    credential.updatedBy)
}

/**
 * DESCRIBE STORAGE CREDENTIAL name
 */
case class DescribeStorageCredentialCommand(credentialName: String)
  extends StorageCredentialCommand {
  override val output: Seq[Attribute] = StorageCredentialRows.output

  override def run(sparkSession: SparkSession): Seq[Row] = {
    Seq(StorageCredentialRows.toRow(
      managedCatalog(sparkSession).getStorageCredential(credentialName)))
  }
}

/**
 * SHOW STORAGE CREDENTIALS: the credentials whose names match the pattern, or all of them.
 */
case class ShowStorageCredentialsCommand(pattern: Option[String])
  extends StorageCredentialCommand {
  override val output: Seq[Attribute] = StorageCredentialRows.output

  override def run(sparkSession: SparkSession): Seq[Row] = {
    managedCatalog(sparkSession).listStorageCredentials(pattern).map(StorageCredentialRows.toRow)
  }
}
