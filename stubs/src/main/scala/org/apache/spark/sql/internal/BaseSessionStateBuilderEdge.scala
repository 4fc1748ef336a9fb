// Stand-in for the private Spark fork's BaseSessionStateBuilder hooks that stock Spark 3.4 lacks:
// `edgeTableFunctionRegistry`, the registry a session's table-function registry is cloned from,
// and `customizeConf`, which changes the session's conf in place before the state is built.
// Builders that override them extend this trait instead of BaseSessionStateBuilder.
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

  /** Customization point for config values: changes `conf` in place and returns it. */
  protected def customizeConf(conf: SQLConf): SQLConf = conf

  override def build(): SessionState = {
    customizeConf(conf)
    super.build()
  }
}
