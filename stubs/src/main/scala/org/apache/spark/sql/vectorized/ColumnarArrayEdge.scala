// Stand-in for the private Spark fork's ColumnarArray accessors of the vector and the first row the
// array reads: stock Spark 3.4 keeps them private. Callers import
// `org.apache.spark.sql.vectorized.ColumnarArrayEdge._`.
package org.apache.spark.sql.vectorized

object ColumnarArrayEdge {
  private def field(name: String): java.lang.reflect.Field = {
    val f = classOf[ColumnarArray].getDeclaredField(name)
    f.setAccessible(true)
    f
  }

  private lazy val dataField = field("data")
  private lazy val offsetField = field("offset")

  implicit class ColumnarArrayEdgeOps(array: ColumnarArray) {
    /** The vector that holds the elements of the array. */
    def arrayData(): ColumnVector = dataField.get(array).asInstanceOf[ColumnVector]

    /** The row of `arrayData` that holds the first element. */
    def getOffset: Int = offsetField.getInt(array)
  }
}
