// Stand-in for a member that the private Spark fork added to TaskMemoryManager:
// removeMemoryConsumer, which takes a consumer out of the task's consumer set, so that it is no
// longer asked to spill or listed in the memory usage. Java callers reach it as a static call.
package org.apache.spark.memory;

import java.lang.reflect.Field;
import java.util.Set;

public final class TaskMemoryManagerEdge {

  private TaskMemoryManagerEdge() {
  }

  /** Removes {@code consumer} from the consumers of {@code taskMemoryManager}. */
  @SuppressWarnings("unchecked")
  public static void removeMemoryConsumer(
      TaskMemoryManager taskMemoryManager, MemoryConsumer consumer) {
    try {
      Field field = TaskMemoryManager.class.getDeclaredField("consumers");
      field.setAccessible(true);
      synchronized (taskMemoryManager) {
        ((Set<MemoryConsumer>) field.get(taskMemoryManager)).remove(consumer);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("TaskMemoryManager has no consumer set", e);
    }
  }
}
