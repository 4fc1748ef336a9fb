package com.nortevik.spark.util.streamingtables

/**
 * Names of the catalog properties that the runtime keeps on a streaming table, and the features a
 * streaming table may declare in them.
 */
trait StreamingTableMetadata {

  /** Prefix of the properties the runtime keeps on a streaming table. */
  val ST_PROPERTY_PREFIX: String = "streamingTable."

  /** JSON array of the names of the features the streaming table uses. */
  val ST_PROPERTY_FEATURES: String = ST_PROPERTY_PREFIX + "features"

  /** The feature of streaming tables fed by APPLY CHANGES. */
  val ST_FEATURE_APPLY_CHANGES: String = "apply_changes"

  /** The features this runtime knows, in lower case. */
  val ST_FEATURES: Set[String] = Set(ST_FEATURE_APPLY_CHANGES)
}

object StreamingTableMetadata extends StreamingTableMetadata
