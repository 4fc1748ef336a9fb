// Stand-in for the private Spark fork's `password` fields of `SetCommand` and `ResetCommand`, the
// password of a `SET -f` / `RESET -f` statement that forces a config the SQL gateway filters.
// Stock Spark's parser has no `-f` form, so no SetCommand or ResetCommand carries a password here:
// the field is None. Callers import
// `org.apache.spark.sql.execution.command.SetCommandEdge._`.
package org.apache.spark.sql.execution.command

object SetCommandEdge {
  implicit class SetCommandEdgeOps(command: SetCommand) {
    /** The password given with `SET -f`. */
    def password: Option[String] = None
  }

  implicit class ResetCommandEdgeOps(command: ResetCommand) {
    /** The password given with `RESET -f`. */
    def password: Option[String] = None
  }
}
