// Stand-in for the private Spark fork's V1FallbackWriters, which is open to new writers (the
// runtime adds OverwritePartitionsDynamicExecV1). Stock Spark 3.4 seals it; this trait has the
// same members, so the runtime's writers run as the stock ones do.
package org.apache.spark.sql.execution.datasources.v2

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.connector.catalog.SupportsWrite
import org.apache.spark.sql.connector.write.V1Write

/**
 * A physical plan node that writes to a table through the V1 fallback write path.
 */
trait V1FallbackWritersEdge extends LeafV2CommandExec with SupportsV1Write {
  override def output: Seq[Attribute] = Nil

  def table: SupportsWrite
  def refreshCache: () => Unit
  def write: V1Write

  override def run(): Seq[InternalRow] = {
    val writtenRows = writeWithV1(write.toInsertableRelation)
    refreshCache()
    writtenRows
  }
}
