// Stand-in for the private Spark fork, which made AnsiIntervalType public: stock Spark 3.4 keeps
// it private[sql]. The alias lets callers outside Spark's packages name the type; they import it
// as `org.apache.spark.sql.types.AnsiIntervalTypeEdge.AnsiIntervalType`.
package org.apache.spark.sql.types

object AnsiIntervalTypeEdge {
  type AnsiIntervalType = org.apache.spark.sql.types.AnsiIntervalType
}
