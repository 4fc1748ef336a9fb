package com.nortevik.sql.transaction.tahoe

/**
 * A feature of the table format that a table may use only when its protocol's reader and writer
 * versions reach `minReaderVersion` and `minWriterVersion`.
 */
sealed abstract class TableFeature(
    val name: String,
    val minReaderVersion: Int,
    val minWriterVersion: Int)

/** Rows marked deleted by deletion vectors instead of rewriting their files. */
object DeletionVectorsTableFeature
  extends TableFeature(name = "deletionVectors", minReaderVersion = 3, minWriterVersion = 7)
