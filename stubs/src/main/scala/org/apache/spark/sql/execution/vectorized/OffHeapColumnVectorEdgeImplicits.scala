// Stand-in for the private Spark fork's OffHeapColumnVector members, as Scala callers call them on
// the vector: the addresses of its nulls, lengths and offsets buffers, and the setters of its null
// and appended counts. They go through the static stand-ins OffHeapColumnVectorEdge and
// WritableColumnVectorEdge; callers import
// `org.apache.spark.sql.execution.vectorized.OffHeapColumnVectorEdgeImplicits._`.
package org.apache.spark.sql.execution.vectorized

object OffHeapColumnVectorEdgeImplicits {
  implicit class OffHeapColumnVectorEdgeOps(vector: OffHeapColumnVector) {
    def getNullsPointer: Long = OffHeapColumnVectorEdge.getNullsPointer(vector)

    def getLengthDataPointer: Long = OffHeapColumnVectorEdge.getLengthDataPointer(vector)

    def getOffsetDataPointer: Long = OffHeapColumnVectorEdge.getOffsetDataPointer(vector)

    def setNumNulls(numNulls: Int): Unit = WritableColumnVectorEdge.setNumNulls(vector, numNulls)

    def setElementsAppended(elementsAppended: Int): Unit =
      WritableColumnVectorEdge.setElementsAppended(vector, elementsAppended)
  }
}
