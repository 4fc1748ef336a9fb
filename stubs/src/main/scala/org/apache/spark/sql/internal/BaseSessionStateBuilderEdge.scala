// Stand-in for the private Spark fork's BaseSessionStateBuilder hook `edgeTableFunctionRegistry`,
// which stock Spark 3.4 lacks: the registry a session's table-function registry is cloned from.
// Builders that override it extend this trait instead of BaseSessionStateBuilder.
package org.apache.spark.sql.internal

import org.apache.spark.sql.catalyst.analysis.TableFunctionRegistry

trait BaseSessionStateBuilderEdge extends BaseSessionStateBuilder {
  /** Registry of the runtime's built-in table functions; None keeps Spark's built-in one. */
  protected lazy val edgeTableFunctionRegistry: Option[TableFunctionRegistry] = None

  override protected lazy val tableFunctionRegistry: TableFunctionRegistry = {
    parentState.map(_.tableFunctionRegistry.clone()).getOrElse {
      extensions.registerTableFunctions(
        edgeTableFunctionRegistry.getOrElse(TableFunctionRegistry.builtin).clone())
    }
  }
}
