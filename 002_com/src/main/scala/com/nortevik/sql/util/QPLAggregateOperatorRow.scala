package com.nortevik.sql.util

// Represents fields in the QPL aggregate operator table.
case class QPLAggregateOperatorRow(

  /*===== Identifiers ========*/

  /**
   * Operator name.
   */
  name: String,

  /*===== Static metadata ========*/

  /**
   * Number of grouping expressions.
   */
  numGroupingExprs: Int,

  /**
   * Number of aggregate expressions.
   */
  numAggregateExprs: Int,

  /**
   * Number of grouping expression types.
   */
  numGroupingExprTypes: Int,

  /**
   * Number of aggregate expression types.
   */
  numAggregateExprTypes: Int,

  /**
   * All distinct grouping expression types.
   */
  distinctGroupingExprTypes: Seq[String],

  /**
   * All distinct aggregate expression types.
   */
  distinctAggregateExprTypes: Seq[String],

  /**
   * All distinct aggregate expression names.
   */
  distinctAggregateExprNames: Seq[String],

  /**
   * The first two grouping expression types.
   */
  groupingExprType1: Option[String],
  groupingExprType2: Option[String],

  /**
   * The third grouping expression type, which includes the number of remaining
   * grouping expressions, if any.
   */
  groupingExprType3: Option[String],

  /**
   * The first two aggregate expression types.
   */
  aggregateExprTypes1: Option[String],
  aggregateExprTypes2: Option[String],

  /**
   * The third aggregate expression type, which includes the number of remaining
   * aggregate expressions, if any.
   */
  aggregateExprTypes3: Option[String],

  /**
   * The first three aggregate expression names.
   */
  aggregateExprName1: Option[String],
  aggregateExprName2: Option[String],
  aggregateExprName3: Option[String],

  /*===== DBR metrics ========*/

  /**
   * Number of output rows.
   */
  numOutputRows: Option[Long],

  /**
   * Peak memory used for this operator.
   */
  peakMemoryInBytes: Option[Long],

  /**
   * Number of rows where an output row corresponds to an input row.
   */
  numPassthroughRows: Option[Long],

  /**
   * Aggregated size of spill for this operator.
   */
  spillSizeInBytes: Option[Long],

  /**
   * Time spent aggregating rows for hash aggregate.
   */
  aggTimeMs: Option[Long],

  /**
   * Average hash map probes per row.
   */
  avgHashProbes: Option[Long],

  /**
   * The number of output batches.
   */
  numOutputBatches: Option[Long],

  /**
   * Time spent producing output rows.
   */
  produceTimeNs: Option[Long],

  /**
   * Time spent building hash relations.
   */
  buildTimeNs: Option[Long],

  /**
   * Total number of hash map lookups required to process the input rows (potentially
   * vectorized).
   */
  numHashLookups: Option[Long],

  /**
   * Average number of probes per hash map lookup.
   */
  avgHashProbesPerRow: Option[Long],

  /**
   * Average number of probes per hash map lookup during insertion.
   */
  avgHashProbeStepsPerBatch: Option[Long],

  /**
   * Number of batches aggregated by dense hash map.
   */
  numAggregatedBatchesDense: Option[Long],

  /**
   * Number of batches aggregated by sparse hash map.
   */
  numAggregatedBatchesSparse: Option[Long],

  /**
   * Number of bytes spilled during hash aggregation.
   */
  numBytesSpilled: Option[Long],

  /**
   * Amount of data (in uncompressed bytes) spilled during hash aggregation.
   */
  numUncompressedBytesSpilled: Option[Long],

  /**
   * Number of rows spilled during hash aggregation.
   */
  numRowsSpilled: Option[Long],

  /**
   * Number of aggregation spill events.
   */
  spillEvents: Option[Long],

  /**
   * The max aggregation spill recursion depth.
   */
  maxSpillRecursionDepth: Option[Long],

  /**
   * Total number of partitions created by spilling during aggregation.
   */
  numSpillPartitionsCreated: Option[Long],

  /*===== Aggregate statistics ========*/

  rowSize: Int
)
