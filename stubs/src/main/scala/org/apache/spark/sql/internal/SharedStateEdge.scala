// Stand-in for the private Spark fork, which made SharedState public: stock Spark 3.4 keeps it
// private[sql]. The alias lets callers outside Spark's packages name and extend the type; they
// import it as `org.apache.spark.sql.internal.SharedStateEdge.SharedState`.
package org.apache.spark.sql.internal

object SharedStateEdge {
  type SharedState = org.apache.spark.sql.internal.SharedState
}
