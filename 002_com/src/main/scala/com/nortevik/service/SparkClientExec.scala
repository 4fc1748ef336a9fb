package com.nortevik.service

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}

/**
 * A plan that the client sends to the server of the Spark Service, which runs it and returns its
 * rows. A leaf, so the client's optimizer leaves the plan to the server's.
 */
case class SparkClientExec(plan: LogicalPlan, output: Seq[Attribute]) extends LeafNode
