// Stand-in for the private Spark fork's public AtomicType (protected[sql] in stock Spark). Callers
// import `org.apache.spark.sql.types.AtomicTypeEdge.AtomicType`.
package org.apache.spark.sql.types

object AtomicTypeEdge {
  type AtomicType = org.apache.spark.sql.types.AtomicType
}
