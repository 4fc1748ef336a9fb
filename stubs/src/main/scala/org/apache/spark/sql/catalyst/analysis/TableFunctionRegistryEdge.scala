// Stand-in for the private Spark fork, which made `TableFunctionRegistry.logicalPlan` public:
// stock Spark 3.4 keeps it private[sql]. Callers outside Spark's packages import
// `TableFunctionRegistryObjectEdgeOps` from
// `org.apache.spark.sql.catalyst.analysis.TableFunctionRegistryEdge`.
package org.apache.spark.sql.catalyst.analysis

import scala.reflect.ClassTag

import org.apache.spark.sql.catalyst.analysis.TableFunctionRegistry.TableFunctionBuilder
import org.apache.spark.sql.catalyst.expressions.ExpressionInfo
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object TableFunctionRegistryEdge {
  implicit class TableFunctionRegistryObjectEdgeOps(obj: TableFunctionRegistry.type) {
    def logicalPlan[T <: LogicalPlan : ClassTag](
        name: String): (String, (ExpressionInfo, TableFunctionBuilder)) =
      TableFunctionRegistry.logicalPlan[T](name)
  }
}
