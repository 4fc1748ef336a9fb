package com.nortevik.unity

import java.util.UUID

import org.apache.spark.SparkException

/**
 * The pipeline whose storage the current query reaches, kept per thread: requests to the catalog
 * service name it as the dependent resource. A query reaches at most one pipeline.
 */
object PipelineRegistry {

  private val pipeline = new ThreadLocal[Option[UUID]] {
    override def initialValue: Option[UUID] = None
  }

  /**
   * Registers the pipeline for this thread. Registering the same pipeline again is a no-op; a
   * different one throws SparkException.
   */
  def registerPipeline(pipelineId: UUID): Unit = pipeline.get() match {
    case Some(registered) if registered != pipelineId =>
      throw new SparkException(
        s"Pipeline $pipelineId cannot be registered: pipeline $registered already is.")
    case _ => pipeline.set(Some(pipelineId))
  }

  def getPipelineOpt: Option[UUID] = pipeline.get()
}
