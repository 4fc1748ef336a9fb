// Stand-in for the private Spark fork's StateStoreCoordinatorMessage, which is open to new messages
// (the runtime adds the async state commit and executor messages). Stock Spark 3.4 seals this
// trait, and the compiler refuses subclasses of a sealed trait outside its file. This copy is the
// same empty interface as the stock one without the seal; it takes the stock one's place in the
// build.
package org.apache.spark.sql.execution.streaming.state;

/** A message sent between state stores and the StateStoreCoordinator. */
public interface StateStoreCoordinatorMessage extends scala.Serializable {
}
