// Stand-in for the private Spark fork's ArrowWriter.sizeInBytes, the size of the rows written so
// far. Callers import `org.apache.spark.sql.execution.arrow.ArrowWriterEdge._`.
package org.apache.spark.sql.execution.arrow

import scala.collection.JavaConverters._

object ArrowWriterEdge {
  implicit class ArrowWriterEdgeOps(writer: ArrowWriter) {
    /** The bytes held by the buffers of the writer's vectors. */
    def sizeInBytes(): Long = {
      writer.finish()
      writer.root.getFieldVectors.asScala.map(_.getBufferSize.toLong).sum
    }
  }
}
