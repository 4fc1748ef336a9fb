// Stand-in for the private Spark fork, which opened org.apache.spark.util.ShutdownHookManager to
// the runtime. Stock Spark 3.4 keeps it private[spark]: this public forwarder holds the members
// that callers outside Spark's packages use, imported as
// `import org.apache.spark.util.{ShutdownHookManagerEdge => ShutdownHookManager}`.
package org.apache.spark.util

import java.io.File

object ShutdownHookManagerEdge {
  def hasShutdownDeleteDir(file: File): Boolean = ShutdownHookManager.hasShutdownDeleteDir(file)

  def removeShutdownDeleteDir(file: File): Unit = ShutdownHookManager.removeShutdownDeleteDir(file)
}
