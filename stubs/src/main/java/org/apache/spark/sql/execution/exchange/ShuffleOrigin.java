// Stand-in for the private Spark fork's ShuffleOrigin, which is open to new origins (the runtime
// adds DELTA_OPTIMIZED_WRITE and EXECUTOR_BROADCAST). Stock Spark 3.4 seals this trait, and the
// compiler refuses subclasses of a sealed trait outside its file. This copy is the same empty
// interface as the stock one without the seal; it takes the stock one's place in the build.
package org.apache.spark.sql.execution.exchange;

/** Where a shuffle exchange comes from. */
public interface ShuffleOrigin {
}
