package com.nortevik.sql.transaction.tahoe.util

/** Why a DML command may not mark rows deleted with deletion vectors on a table. */
object DVsDisabledReason extends Enumeration {
  type DVsDisabledReason = Value

  /** The command's setting turns deletion vectors off. */
  val DVS_IN_DML_COMMAND_DISABLED = Value

  /** The table's property `delta.enableDeletionVectors` is off. */
  val DV_TABLE_PROPERTY_DISABLED = Value
}
