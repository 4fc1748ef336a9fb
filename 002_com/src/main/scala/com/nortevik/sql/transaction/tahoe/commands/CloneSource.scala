package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.Snapshot
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata}
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.Dataset
import org.apache.spark.sql.catalyst.catalog.CatalogTable

/**
 * The table that a clone copies: its files and metadata as of one version, where its data lives,
 * and its catalog entry when it has one.
 */
trait CloneSource {
  /** The name of the table, used where it has no catalog entry. */
  def name: String

  /** The catalog entry of the table, if it is a catalog table. */
  def catalogTable: Option[CatalogTable]

  /** The directory the table's file paths are relative to. */
  def dataPath: Path

  def version: Long

  def metadata: Metadata

  /** The table's Delta snapshot, for sources that are Delta tables. */
  def snapshot: Option[Snapshot]

  /** The data files of the table at `version`. */
  def allFiles: Dataset[AddFile]
}


/**
 * A table of the format as the source of a clone, as of the version of `sourceSnapshot`; `name`
 * names it where it has no catalog entry.
 */
case class CloneDeltaSource(
    sourceSnapshot: Snapshot,
    catalogTable: Option[CatalogTable],
    name: String) extends CloneSource {

  override def dataPath: Path = sourceSnapshot.deltaLog.dataPath

  override def version: Long = sourceSnapshot.version

  override def metadata: Metadata = sourceSnapshot.metadata

  override def snapshot: Option[Snapshot] = Some(sourceSnapshot)

  override def allFiles: Dataset[AddFile] = sourceSnapshot.allFiles
}
