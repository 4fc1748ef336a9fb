package com.nortevik.service

/**
 * The dbutils interface: one member per group of utilities. Implementations hand out the group
 * objects; a group that an implementation does not serve throws on access.
 */
trait DBUtilsV1 {
  def widgets: WidgetsUtils

  def meta: MetaUtils

  def notebook: NotebookUtils

  def preview: Preview

  def library: LibraryUtils

  def secrets: SecretUtils

  def fs: DbfsUtils

  def credentials: DatabricksCredentialUtils

  def jobs: JobsUtils
}

/** Notebook widgets. */
trait WidgetsUtils

/** Metadata utilities. */
trait MetaUtils

/** Notebook workflow utilities. */
trait NotebookUtils

/** Preview utilities. */
trait Preview

/** Credential utilities. */
trait DatabricksCredentialUtils

/** Job utilities. */
trait JobsUtils
