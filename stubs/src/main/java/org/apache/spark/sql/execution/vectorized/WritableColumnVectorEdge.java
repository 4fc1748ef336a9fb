// Stand-in for members that the private Spark fork added to WritableColumnVector or opened to
// callers outside its package: isArray, setters for the null count and the number of appended
// elements, and the error for a vector that would grow past the largest array. Java callers reach
// them as static calls.
package org.apache.spark.sql.execution.vectorized;

public final class WritableColumnVectorEdge {

  private WritableColumnVectorEdge() {
  }

  public static boolean isArray(WritableColumnVector vector) {
    return vector.isArray();
  }

  public static void setNumNulls(WritableColumnVector vector, int numNulls) {
    vector.numNulls = numNulls;
  }

  public static void setElementsAppended(WritableColumnVector vector, int elementsAppended) {
    vector.elementsAppended = elementsAppended;
  }

  public static void throwVectorTooLongException(long requiredCapacity) {
    throw new RuntimeException("Cannot reserve " + requiredCapacity + " elements in the "
        + "vectorized reader: a vector holds at most " + Integer.MAX_VALUE + " elements.");
  }
}
