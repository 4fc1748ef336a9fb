// Stand-in reach into stock Spark 3.4's TaskSchedulerImpl, whose `hostToExecutors` map is
// protected in Scala but public in bytecode: it lets TaskSchedulerInternalEdge read the hosts
// with live executors.
package org.apache.spark.scheduler;

import java.util.HashSet;
import java.util.Set;

final class TaskSchedulerImplHosts {
  private TaskSchedulerImplHosts() {}

  static Set<String> hostsWithExecutorsAlive(TaskSchedulerImpl scheduler) {
    synchronized (scheduler) {
      return new HashSet<>(scala.collection.JavaConverters.setAsJavaSet(
          scheduler.hostToExecutors().keySet()));
    }
  }
}
