package org.apache.spark.sql.catalyst.analysis

import org.apache.spark.sql.SparkSession

/**
 * Functions that only the sessions of Spark Service clients have. No function is defined for
 * them here: a client session resolves the same functions as any other session.
 */
object DBConnectFunctionRegistry {

  /** Registers the client-only functions in `session`. */
  def registerFunctions(session: SparkSession): Unit = {}
}
