package com.nortevik.sql.transaction.tahoe.commands.optimize

/** Group together [[OptimisticTransaction]]-related info about a concurrent optimize operation. */
private[optimize] case class ConcurrentOptimizeContext(
    transactionId: String,
    optimizeMode: OptimizeMode)
