/*
 * Wraps a pipeline's identifier as a Dependent, built the same way as the table and function
 * variants.
 */
package com.nortevik.sql.managedcatalog

case class PipelineDependent(pipeline: ProtoPipelineDependentId) extends Dependent
