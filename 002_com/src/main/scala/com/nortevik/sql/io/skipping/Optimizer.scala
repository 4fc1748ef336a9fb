package com.nortevik.sql.io.skipping

import com.nortevik.sql.transaction.tahoe.commands.optimize.OptimizeBatch

/**
 * Decides, from the kd-tree of a table clustered incrementally, which files to cluster again:
 * the batches of tasks that rewrite them.
 */
trait Optimizer {
  def execute(kdTree: KdTreeNode): Iterator[OptimizeBatch]
}
