// Stand-in for the private Spark fork, which added to AnalysisContext the catalog metadata cache
// of the analysis and the id of the outermost view or function being resolved, and to its
// companion `withAnalysisContext(commandType)`, which runs a function with the type of the command
// being analysed set (here on the calling thread). Stock Spark 3.4's AnalysisContext has none of
// them. The cache is kept beside the context's relation cache, which one
// analysis shares with the contexts of the views it expands, so it lives as long as the analysis.
// Callers import
// `org.apache.spark.sql.catalyst.analysis.AnalysisContextEdge.AnalysisContextEdgeOps`, and callers
// of `withAnalysisContext(commandType)`
// `org.apache.spark.sql.catalyst.analysis.{AnalysisContextEdge => AnalysisContext}`.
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

  private val commandTypes = new ThreadLocal[Option[CommandType.Value]] {
    override def initialValue(): Option[CommandType.Value] = None
  }

  /** Runs `f` with `commandType` as the type of the command being analysed, on this thread. */
  def withAnalysisContext[A](commandType: CommandType.Value)(f: => A): A = {
    val saved = commandTypes.get
    commandTypes.set(Some(commandType))
    try f finally commandTypes.set(saved)
  }

  /** The type of the command being analysed on this thread, if one is set. */
  def commandType: Option[CommandType.Value] = commandTypes.get
}
