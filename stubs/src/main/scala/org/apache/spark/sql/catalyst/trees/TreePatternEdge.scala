// Stand-in for the tree patterns that the private Spark fork added to the TreePattern enumeration
// (FOREACH_FASTPATH, which marks the foreachBatch fast-path node). Stock Spark 3.4 lets no one
// outside the enumeration add values, so each is added here through the enumeration's own
// `Value(name)` (protected in Scala, public in the class file) when this object loads: it gets the
// next free id, as a value of the fork's enumeration would. Callers import
// `org.apache.spark.sql.catalyst.trees.TreePatternEdge.FOREACH_FASTPATH`.
package org.apache.spark.sql.catalyst.trees

import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern

object TreePatternEdge {
  private def newPattern(name: String): TreePattern = TreePattern.synchronized {
    TreePattern.getClass.getMethod("Value", classOf[String])
      .invoke(TreePattern, name).asInstanceOf[TreePattern]
  }

  val FOREACH_FASTPATH: TreePattern = newPattern("FOREACH_FASTPATH")
}
