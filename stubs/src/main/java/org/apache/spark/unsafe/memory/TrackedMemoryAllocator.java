// Stand-in for a class that the private Spark fork added: a MemoryAllocator that wraps another one,
// keeps the blocks it handed out and frees those still held when it is closed.
package org.apache.spark.unsafe.memory;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class TrackedMemoryAllocator implements MemoryAllocator {

  private final MemoryAllocator allocator;
  private final Set<MemoryBlock> allocatedBlocks =
      Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  public TrackedMemoryAllocator(MemoryAllocator allocator) {
    this.allocator = allocator;
  }

  @Override
  public MemoryBlock allocate(long size) throws OutOfMemoryError {
    MemoryBlock block = allocator.allocate(size);
    allocatedBlocks.add(block);
    return block;
  }

  @Override
  public void free(MemoryBlock block) {
    allocatedBlocks.remove(block);
    allocator.free(block);
  }

  /** Frees every block that was allocated here and not freed yet. */
  public void close() {
    synchronized (allocatedBlocks) {
      for (MemoryBlock block : allocatedBlocks) {
        allocator.free(block);
      }
      allocatedBlocks.clear();
    }
  }
}
