// Stand-in for the private Spark fork's extra TreePattern values. Stock Spark 3.4's TreePattern is
// a closed Enumeration, so these values are added to it here, at the next free ids, in a fixed
// order. Stock has 117 values and every node's pattern bits hold 128, so up to 11 values fit
// beside the bits already made. FOREACH_FASTPATH marks the foreachBatch fast-path node. Nodes
// that carry a value list it in their nodePatterns as usual.
// Callers import `org.apache.spark.sql.catalyst.trees.TreePatternEdge.{...}` beside the stock
// values of `TreePattern`.
package org.apache.spark.sql.catalyst.trees

import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern

object TreePatternEdge {

  private def newPattern(name: String): TreePattern = {
    // The value's own constructor registers it in the enumeration under the next id.
    Class.forName("scala.Enumeration$Val")
      .getConstructor(classOf[Enumeration], Integer.TYPE, classOf[String])
      .newInstance(TreePattern, Int.box(TreePattern.maxId), name)
      .asInstanceOf[TreePattern]
  }

  val BLOOM_FILTER_MIGHT_CONTAIN: TreePattern = newPattern("BLOOM_FILTER_MIGHT_CONTAIN")
  val RANGE_BLOOM_FILTER_MIGHT_CONTAIN: TreePattern =
    newPattern("RANGE_BLOOM_FILTER_MIGHT_CONTAIN")
  val LOGICAL_RELATION_QUALIFY_BLOOM_FILTER: TreePattern =
    newPattern("LOGICAL_RELATION_QUALIFY_BLOOM_FILTER")
  val EXTERNAL_SCALAR_UDF: TreePattern = newPattern("EXTERNAL_SCALAR_UDF")
  val FOREACH_FASTPATH: TreePattern = newPattern("FOREACH_FASTPATH")
  val SECURE_VIEW_UNARY_EXEC_NODE: TreePattern = newPattern("SECURE_VIEW_UNARY_EXEC_NODE")
  val SECURE_VIEW_LEAF_EXEC_NODE: TreePattern = newPattern("SECURE_VIEW_LEAF_EXEC_NODE")
  /** Marks the event_log table function's nodes before the analyzer resolves them. */
  val UNRESOLVED_EVENT_LOG: TreePattern = newPattern("UNRESOLVED_EVENT_LOG")
  /** Marks the UDT struct field extraction of Photon (GetUDTStructField). */
  val GET_UDT_STRUCT_FIELD: TreePattern = newPattern("GET_UDT_STRUCT_FIELD")
  /** Marks the calls of SQL scalar functions (SQLScalarFunction). */
  val SQL_SCALAR_FUNCTION: TreePattern = newPattern("SQL_SCALAR_FUNCTION")
  /** Marks the leaf expressions of secure views (none of the build's expressions carry it). */
  val SECURE_VIEW_LEAF_EXPRESSION: TreePattern = newPattern("SECURE_VIEW_LEAF_EXPRESSION")
}
