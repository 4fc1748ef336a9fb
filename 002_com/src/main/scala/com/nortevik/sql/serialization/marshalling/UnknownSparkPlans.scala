package com.nortevik.sql.serialization.marshalling

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.{InternalRow, TableIdentifier}
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.execution.{DataSourceScanExec, SparkPlan, UnaryExecNode}
import org.apache.spark.sql.types.StructType

/** The placeholders of a deserialized profile cannot run. */
private[marshalling] object UnknownSparkPlans {
  def cannotExecute(plan: SparkPlan): Nothing =
    throw new UnsupportedOperationException(s"Cannot execute placeholder plan: ${plan.nodeName}")
}

/**
 * Placeholder for a plan node that has no marshaller of its own: a deserialized profile keeps its
 * node name, its expressions, its children and its output.
 */
case class UnknownSparkPlan(
    allExpressions: Seq[Expression],
    children: Seq[SparkPlan],
    name: String,
    output: Seq[Attribute]) extends SparkPlan {

  override def nodeName: String = name

  override protected def doExecute(): RDD[InternalRow] = UnknownSparkPlans.cannotExecute(this)

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[SparkPlan]): UnknownSparkPlan = copy(children = newChildren)
}

/** Placeholder for an AQEShuffleReadExec: its child and whether the read was local, coalesced or
 * skewed. */
case class UnknownAQEShuffleReadExec(
    child: SparkPlan,
    isLocal: Boolean,
    hasCoalesced: Boolean,
    hasSkew: Boolean) extends UnaryExecNode {

  override def output: Seq[Attribute] = child.output

  override protected def doExecute(): RDD[InternalRow] = UnknownSparkPlans.cannotExecute(this)

  override protected def withNewChildInternal(newChild: SparkPlan): UnknownAQEShuffleReadExec =
    copy(child = newChild)
}

/**
 * Placeholder for an AdaptiveSparkPlanExec: the final plan is its child, the initial plan is kept
 * beside it, with the number of times the physical and the logical plan changed.
 */
case class UnknownAdaptiveSparkPlanExec(
    finalPlan: SparkPlan,
    initialPlan: SparkPlan,
    physicalPlanChangeCount: Int,
    logicalPlanChangeCount: Int) extends UnaryExecNode {

  override def child: SparkPlan = finalPlan

  override def output: Seq[Attribute] = finalPlan.output

  override def innerChildren: Seq[QueryPlan[_]] = Seq(initialPlan)

  override protected def doExecute(): RDD[InternalRow] = UnknownSparkPlans.cannotExecute(this)

  override protected def withNewChildInternal(newChild: SparkPlan): UnknownAdaptiveSparkPlanExec =
    copy(finalPlan = newChild)
}

/**
 * Placeholder for a data source scan: the table and relation it read, the schema it required,
 * its filters and output, and the data source options known by key.
 */
case class UnknownDataSourceScanExec(
    tableIdentifier: Option[TableIdentifier],
    relation: UnknownBaseRelation,
    requiredSchema: StructType,
    partitionFilters: Seq[Expression],
    dataFilters: Seq[Expression],
    output: Seq[Attribute],
    override val supportsColumnar: Boolean,
    sourceOptions: Map[String, String]) extends DataSourceScanExec {

  /** Only Photon scans have required data filters. */
  def requiredDataFilters: Seq[Expression] = Nil

  override def metadata: Map[String, String] = Map.empty

  override def inputRDDs(): Seq[RDD[InternalRow]] = UnknownSparkPlans.cannotExecute(this)

  override protected def doExecute(): RDD[InternalRow] = UnknownSparkPlans.cannotExecute(this)
}

/**
 * Placeholder for a Photon data source scan: what UnknownDataSourceScanExec keeps, with the data
 * filters the scan had to apply. Photon scans produce columnar batches.
 */
case class PhotonUnknownDataSourceScanExec(
    tableIdentifier: Option[TableIdentifier],
    relation: UnknownBaseRelation,
    requiredSchema: StructType,
    partitionFilters: Seq[Expression],
    dataFilters: Seq[Expression],
    requiredDataFilters: Seq[Expression],
    output: Seq[Attribute],
    sourceOptions: Map[String, String]) extends DataSourceScanExec {

  override def supportsColumnar: Boolean = true

  override def metadata: Map[String, String] = Map.empty

  override def inputRDDs(): Seq[RDD[InternalRow]] = UnknownSparkPlans.cannotExecute(this)

  override protected def doExecute(): RDD[InternalRow] = UnknownSparkPlans.cannotExecute(this)
}

/**
 * Placeholder for a Photon plan node without a marshaller of its own: its name, expressions,
 * children and output, as UnknownSparkPlan keeps them for other nodes.
 */
case class UnknownPhotonizedNode(
    allExpressions: Seq[Expression],
    children: Seq[SparkPlan],
    name: String,
    output: Seq[Attribute]) extends SparkPlan {

  override def nodeName: String = name

  override protected def doExecute(): RDD[InternalRow] = UnknownSparkPlans.cannotExecute(this)

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[SparkPlan]): UnknownPhotonizedNode = copy(children = newChildren)
}
