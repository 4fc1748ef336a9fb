package org.apache.spark.sql.execution.streaming

import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}

/**
 * A logical leaf node of a streaming plan.
 */
sealed trait StreamingLeafNode extends LogicalPlan with LeafNode
