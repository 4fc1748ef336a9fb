// Stand-in for the private Spark fork's SQLQueryContext.contextUuid, the id that ties a native
// error back to the SQL text it came from. Callers import
// `org.apache.spark.sql.catalyst.trees.SQLQueryContextEdge._`.
package org.apache.spark.sql.catalyst.trees

import java.nio.charset.StandardCharsets
import java.util.UUID

object SQLQueryContextEdge {
  implicit class SQLQueryContextEdgeOps(context: SQLQueryContext) {
    /** The id of this context: equal contexts give the same id. */
    def contextUuid: UUID =
      UUID.nameUUIDFromBytes(context.toString.getBytes(StandardCharsets.UTF_8))
  }
}
