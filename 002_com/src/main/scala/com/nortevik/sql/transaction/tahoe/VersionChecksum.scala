package com.nortevik.sql.transaction.tahoe

/**
 * Totals of the table's state as of one version, to check a reconstructed snapshot against.
 */
case class VersionChecksum(
    tableSizeBytes: Long,
    numFiles: Long,
    numMetadata: Long,
    numProtocol: Long)
