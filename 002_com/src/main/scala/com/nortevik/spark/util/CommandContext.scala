package com.nortevik.spark.util

/**
 * The context of a command: who runs it and for which organization.
 *
 * @param attributionContext attributes of the command, e.g. "user", "jobId", "runId".
 * @param orgId the id of the organization that the command runs for, if known.
 * @param extraContext further attributes of the command, e.g. "notebookId".
 */
case class CommandContext(
    attributionContext: Map[String, String] = Map.empty,
    orgId: Option[Long] = None,
    extraContext: Map[String, String] = Map.empty)

/**
 * The context of the command that runs on the current thread. Threads started by the thread
 * inherit it; a thread pool's threads get it through [[setUniverseContextObject]]. A plain local
 * run has no context.
 */
object CommandContext {

  /** The execution environment of commands run for the Thrift server. */
  val THRIFT_SERVER_CONTEXT = "thriftServer"

  private val contextObject = new InheritableThreadLocal[Option[CommandContext]] {
    override def initialValue(): Option[CommandContext] = None
  }

  /** The context of the command on this thread, if any. */
  def getContextObject(): Option[CommandContext] = contextObject.get()

  /** The context of the command on this thread, to hand to another thread. */
  def getUniverseContextObject: Option[CommandContext] = contextObject.get()

  /** Runs the rest of this thread's work in `context`, e.g. one taken on another thread. */
  def setUniverseContextObject(context: Option[CommandContext]): Unit = {
    contextObject.set(context)
  }

  /** The organization of the command on this thread, if known. */
  def getOrgId(): Option[Long] = getContextObject().flatMap(_.orgId)
}
