// Stand-in for the private Spark fork, which added generatePartitionPathExpression to
// ExternalCatalogUtils. Callers import
// `org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtilsEdge._`.
package org.apache.spark.sql.catalyst.catalog

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.catalyst.expressions.{Attribute, Cast, Concat, Expression, Literal}
import org.apache.spark.sql.catalyst.expressions.ScalaUDF
import org.apache.spark.sql.types.StringType

object ExternalCatalogUtilsEdge {
  implicit class ExternalCatalogUtilsEdgeOps(utils: ExternalCatalogUtils.type) {

    /**
     * The partition directory of a row, `a=1/b=x`, from the named partition columns; values are
     * cast to strings in `timeZoneId` and escaped as in partition paths.
     */
    def generatePartitionPathExpression(
        partitionColumns: Seq[(String, Attribute)],
        timeZoneId: String): Expression = {
      Concat(partitionColumns.zipWithIndex.flatMap { case ((name, column), i) =>
        val partitionName = ScalaUDF(
          ExternalCatalogUtils.getPartitionPathString _,
          StringType,
          Seq(Literal(name), Cast(column, StringType, Option(timeZoneId))))
        if (i == 0) Seq(partitionName) else Seq(Literal(Path.SEPARATOR), partitionName)
      })
    }
  }
}
