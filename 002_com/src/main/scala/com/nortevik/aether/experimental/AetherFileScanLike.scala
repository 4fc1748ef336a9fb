package com.nortevik.aether.experimental

import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}

/**
 * Superclass for Aether file scan nodes.
 */
trait AetherFileScanLike extends SparkPlan with UnaryExecNode
