package org.apache.spark.sql.execution.datasources.v2

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.connector.catalog.SupportsWrite
import org.apache.spark.sql.connector.write.V1Write

/**
 * Physical plan node for v1 dynamic partition overwrite.
 */
case class OverwritePartitionsDynamicExecV1(
    override val output: Seq[Attribute],
    table: SupportsWrite,
    plan: LogicalPlan,
    refreshCache: () => Unit,
    write: V1Write) extends V2CommandExec with V1FallbackWritersEdge
