// Stand-in for the private Spark fork, which added `SparkContext.adviceStore` (the advice given
// to the context's queries). Callers import
// `org.apache.spark.SparkContextAdviceEdge.SparkContextAdviceEdgeOps`.
package org.apache.spark

import java.util.{Collections, WeakHashMap}

import com.nortevik.spark.advice.AdviceStore

object SparkContextAdviceEdge {
  private val adviceStores =
    Collections.synchronizedMap(new WeakHashMap[SparkContext, AdviceStore])

  implicit class SparkContextAdviceEdgeOps(sc: SparkContext) {
    /** The advice store of this SparkContext, made on first use. */
    def adviceStore: AdviceStore = adviceStores.computeIfAbsent(sc, _ => new AdviceStore)
  }
}
