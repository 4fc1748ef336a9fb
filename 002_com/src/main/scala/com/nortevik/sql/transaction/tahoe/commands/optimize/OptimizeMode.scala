/*
 * Modes an optimize command can run in. conflictsWith is false by default, and AutoCompaction and
 * TimeCappedCompaction each report a conflict only with a ZOrder mode, whatever its columns.
 */
package com.nortevik.sql.transaction.tahoe.commands.optimize

import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute

private[tahoe] sealed trait OptimizeMode {
  /** Whether another mode conflicts with this mode. */
  def conflictsWith(another: OptimizeMode): Boolean = false
}

private[tahoe] object OptimizeMode {
  case class AutoCompaction() extends OptimizeMode {
    override def conflictsWith(another: OptimizeMode): Boolean = {
      // The check runs one way only: ZOrder keeps the default, so
      // ZOrder(cols).conflictsWith(AutoCompaction()) is false.
      another.isInstanceOf[ZOrder]
    }
  }

  case class TimeCappedCompaction() extends OptimizeMode {
    override def conflictsWith(another: OptimizeMode): Boolean = {
      another.isInstanceOf[ZOrder]
    }
  }
  case class Optimize() extends OptimizeMode

  case class ZOrder(unresolvedZOrderByCols: Seq[UnresolvedAttribute]) extends OptimizeMode

  case class Purge() extends OptimizeMode
}
