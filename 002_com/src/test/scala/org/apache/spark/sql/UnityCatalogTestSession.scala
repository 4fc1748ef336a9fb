package org.apache.spark.sql

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.sql.internal.SharedState

/**
 * A session on the shared state of `base`, a session of the runtime, whose session catalog is the
 * managed catalog's, over the managed catalog of that shared state. It lives in Spark's package
 * for SharedState.
 */
class UnityCatalogTestSession(base: SparkSession)
  extends ManagedCatalogTestSession(base.sharedState.managedCatalog) {

  override lazy val sharedState: SharedState = base.sharedState
}
