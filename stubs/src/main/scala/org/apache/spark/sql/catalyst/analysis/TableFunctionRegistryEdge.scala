// Stand-in for the private Spark fork, which made `TableFunctionRegistry.logicalPlan` visible:
// stock Spark 3.4 keeps it private to the object, so it is built here as stock builds it. Callers
// outside Spark's packages import `TableFunctionRegistryObjectEdgeOps` from
// `org.apache.spark.sql.catalyst.analysis.TableFunctionRegistryEdge`.
package org.apache.spark.sql.catalyst.analysis

import scala.reflect.ClassTag

import org.apache.spark.sql.catalyst.analysis.TableFunctionRegistry.TableFunctionBuilder
import org.apache.spark.sql.catalyst.expressions.{Expression, ExpressionInfo}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object TableFunctionRegistryEdge {
  implicit class TableFunctionRegistryObjectEdgeOps(obj: TableFunctionRegistry.type) {
    /** The table function `name` that builds a `T` from its arguments. */
    def logicalPlan[T <: LogicalPlan : ClassTag](
        name: String): (String, (ExpressionInfo, TableFunctionBuilder)) = {
      val (info, builder) = FunctionRegistryBase.build[T](name, since = None)
      (name, (info, (expressions: Seq[Expression]) => builder(expressions)))
    }
  }
}
