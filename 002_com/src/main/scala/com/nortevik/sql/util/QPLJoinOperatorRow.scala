/*
 * Carries one join operator's description and metrics as a flat, immutable record that declares no
 * behaviour of its own.
 */
package com.nortevik.sql.util

/**
 * The first five fields are required, while every metric is an Option[Long], so an absent metric
 * is None rather than a misleading 0. Units follow each name's suffix: Ms, Ns or InBytes. Being a
 * case class, it gets field-wise equality and copy.
 */
case class QPLJoinOperatorRow(
  hasCondition: Boolean,
  numConjuncts: Int,
  joinKind: String,
  joinType: String,
  buildSide: String,
  numOutputRows: Option[Long],
  readTimeMs: Option[Long],
  buildDataSizeInBytes: Option[Long],
  numOutputBatches: Option[Long],
  cumulativeTimeNs: Option[Long],
  buildTimeNs: Option[Long],
  lockWaitTimeNs: Option[Long],
  hashedRelationSizeInBytes: Option[Long],
  peakMemoryUsageInBytes: Option[Long],
  numHashLookups: Option[Long],
  avgHashProbesPerRow: Option[Long],
  avgHashProbeStepsPerBatch: Option[Long],
  numProbeRowsSuspended: Option[Long],
  spillEvents: Option[Long],
  numBytesSpilledFromLeft: Option[Long],
  numBytesSpilledFromRight: Option[Long],
  numUncompressedBytesSpilledFromLeft: Option[Long],
  numUncompressedBytesSpilledFromRight: Option[Long],
  numRowsSpilledFromLeft: Option[Long],
  numRowsSpilledFromRight: Option[Long],
  maxSpillRecursionDepth: Option[Long],
  numSpillPartitionsCreated: Option[Long],
  numSpillPartitionsWithRoleReversal: Option[Long],
  numHashBailouts: Option[Long],
  bufferedRelationSizeInBytes: Option[Long]) {}
