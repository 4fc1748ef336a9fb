package com.nortevik.sql.transaction.tahoe.stats.skipping

/**
 * The rebuilding of a snapshot's file list, with the files' deletion vectors, for the data
 * skipping reader. No file of the build rebuilds it this way, so the object holds none of its
 * lazily built parts; InitLazyValDuringSparkStartupHelper lists it among the singletons whose
 * annotated lazy vals it computes at startup.
 */
object DataSkippingReaderV2SnapshotReconstructionWithDeletionVectors
