// Stand-in for the private Spark fork, which added to AnalysisContext the catalog metadata cache
// of the analysis and the id of the outermost view or function being resolved. Stock Spark 3.4's
// AnalysisContext has neither. The cache is kept beside the context's relation cache, which one
// analysis shares with the contexts of the views it expands, so it lives as long as the analysis.
// Callers import
// `org.apache.spark.sql.catalyst.analysis.AnalysisContextEdge.AnalysisContextEdgeOps`.
package org.apache.spark.sql.catalyst.analysis

import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicReference

import com.google.common.collect.MapMaker
import com.nortevik.sql.managedcatalog.{ResourceId, UnityCatalogCache}

object AnalysisContextEdge {

  /** The cache of each analysis, by its relation cache (compared by identity, held weakly). */
  private val unityCatalogCaches: ConcurrentMap[AnyRef, AtomicReference[UnityCatalogCache]] =
    new MapMaker().weakKeys().makeMap[AnyRef, AtomicReference[UnityCatalogCache]]()

  implicit class AnalysisContextEdgeOps(context: AnalysisContext) {

    /** The catalog metadata cache of this analysis: holds null until a cache is installed. */
    def unityCatalogCache: AtomicReference[UnityCatalogCache] = {
      val cache = new AtomicReference[UnityCatalogCache]()
      val installed = unityCatalogCaches.putIfAbsent(context.relationCache, cache)
      if (installed == null) cache else installed
    }

    /**
     * The id of the outermost view or function whose body is being resolved. The stock analyzer
     * does not record which view or function it expands, so none is named.
     */
    def outermostResourceId: Option[ResourceId] = None
  }
}
