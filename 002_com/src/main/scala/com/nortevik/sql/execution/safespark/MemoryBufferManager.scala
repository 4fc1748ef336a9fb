package com.nortevik.sql.execution.safespark

import org.apache.arrow.memory.{BufferAllocator, RootAllocator}
import org.apache.spark.TaskContext

object MemoryBufferManager {

  // Shared root allocator; callers get their own child allocators from it
  private[safespark] val allocator: RootAllocator = new RootAllocator()

  def getAllocator(name: String): BufferAllocator = {
    // Each child reserves zero bytes up front and has no practical cap beyond what the shared root
    // allows.
    allocator.newChildAllocator(name, 0, Long.MaxValue)
  }

  // Runs the cleanup when the task completes
  def registerCleanup(taskContext: TaskContext, cleanup: () => Unit): Unit = {
    taskContext.addTaskCompletionListener[Unit](_ => cleanup())
  }

}
