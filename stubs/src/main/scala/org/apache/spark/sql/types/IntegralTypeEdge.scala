// Stand-in for the private Spark fork's public IntegralType (private[sql] in stock Spark). Callers
// import `org.apache.spark.sql.types.IntegralTypeEdge.IntegralType`.
package org.apache.spark.sql.types

object IntegralTypeEdge {
  type IntegralType = org.apache.spark.sql.types.IntegralType
}
