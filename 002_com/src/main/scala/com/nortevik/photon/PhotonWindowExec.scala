/*
 * Turns Spark window operators into a plan node that carries compiled copies of its expressions
 * and serializes them into a protobuf WindowNode. The public tryCreate variants, recompileProtos
 * and tryProjection all pass through the private tryCreate. It collects the window expressions,
 * compiles four expression groups in a fixed order, builds the sort orders and returns None when
 * there is no window or the compiled result is empty. protoPlan later copies the stored compiled
 * lists into the WindowNode. tryProjection splits a WindowExec into an inner window node and an
 * outer ProjectExec.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonMetrics._
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.{Tag, WindowNode}
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.execution.window.RunningWindowFunctionExec
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.internal.Logging
import org.apache.spark.sql.execution.window.WindowExec
import org.apache.spark.sql.execution.window.WindowExecEdge._
import org.apache.spark.sql.execution.{ProjectExec, SparkPlan, UnaryExecNode}

import scala.collection.mutable.MutableList

case class PhotonWindowExec(
    projectList: Seq[NamedExpression],
    partitionSpec: Seq[Expression],
    orderSpec: Seq[SortOrder],
    limit: Option[Int],
    @transient protoProjectListExprs: Seq[Expr],
    @transient protoWindowExprs: Seq[Expr],
    @transient protoPartitionExprs: Seq[Expr],
    @transient protoOrderExprs: Seq[ExecNode.SortOrder],
    child: SparkPlan)
    extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode {

  override def output: Seq[Attribute] = projectList.map(_.toAttribute)

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  /**
   * The child must be sorted by every partition key ascending and then by the order spec. For
   * example, PARTITION BY a ORDER BY b DESC requires [a ASC, b DESC].
   */
  override def requiredChildOrdering: Seq[Seq[SortOrder]] = {
    Seq(partitionSpec.map(expr => SortOrder(expr, Ascending)) ++ orderSpec)
  }

  override protected def stringArgsImpl: Iterator[Any] = Iterator(projectList, child)

  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = Map(
    numWindowPartitions(sparkContext),
    windowPartitionByTime(sparkContext),
    windowOrderByTime(sparkContext),
    windowGcTime(sparkContext),
    varLenMemorySizeBytes(sparkContext),
    columnToRowPivotTimeNs(sparkContext),
    windowBatchDeepCopyTime(sparkContext),
    numRowsSpilled(sparkContext),
    numBytesSpilled(sparkContext),
    numUncompressedBytesSpilled(sparkContext),
    peakMemoryUsage(sparkContext)
  )

  /**
   * Each compiled list is appended in its stored order, and an empty sequence is passed to
   * newExecBuilder.
   */
  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    val windowNodeBuilder = WindowNode.newBuilder()
    protoProjectListExprs.foreach(windowNodeBuilder.addProjectListExprs)
    protoWindowExprs.foreach(windowNodeBuilder.addWindowExprs)
    protoPartitionExprs.foreach(windowNodeBuilder.addPartitionExprs)
    protoOrderExprs.foreach(windowNodeBuilder.addOrderExprs)
    newExecBuilder(ctx, metricsMgr, Tag.WINDOW, Seq.empty).setWindow(windowNodeBuilder.build()).build()
  }

  /**
   * Recompiles from the Catalyst expressions kept on the node. The .get throws if compilation now
   * yields None.
   */
  override def withRecompiledExprs(): PhotonizedNode = PhotonWindowExec.recompileProtos(this)

  /**
   * The canonical copy clears only the compiled project list; the other compiled fields are kept.
   */
  override protected def canonicalizeImpl(): SparkPlan = defaultCanonicalize().asInstanceOf[PhotonWindowExec].copy(
    protoProjectListExprs = null)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonWindowExec = {
    copy(child = newChild)
  }
}

object PhotonWindowExec extends PhotonizedNodeBuilder with Serializable with Logging {
  def tryCreate(plan: WindowExec): Option[PhotonWindowExec] = {
    tryCreate(
      plan,
      plan.projectList,
      plan.partitionSpec,
      plan.orderSpec,
      plan.limit,
      plan.child
    )
  }

  /**
   * A running window function has no limit, so None is passed.
   */
  def tryCreate(plan: RunningWindowFunctionExec): Option[PhotonWindowExec] = {
    tryCreate(
      plan,
      plan.windowExpressionList,
      plan.partitionSpec,
      plan.orderSpec,
      None,
      plan.child
    )
  }

  def recompileProtos(plan: PhotonWindowExec): PhotonWindowExec = {
    tryCreate(
      plan,
      plan.projectList,
      plan.partitionSpec,
      plan.orderSpec,
      plan.limit,
      plan.child
    ).get
  }

  /**
   * Splits the project list so the window node emits only window results and plain columns, while
   * the outer ProjectExec computes the rest. For [a, rank() OVER w + 1 AS r], the inner list gets
   * a and an alias for rank() OVER w. The outer list keeps a and r, where r now adds 1 to a
   * reference to that alias.
   */
  def tryProjection(plan: WindowExec): Option[ProjectExec] = {
    def hasWindowFunction(expression: Expression): Boolean =
      expression.collectFirst { case _: WindowExpression => () }.isDefined

    val innerProjectList = MutableList[NamedExpression]()
    val outerProjectList = MutableList[NamedExpression]()

    plan.projectList.foreach {
      case expr if hasWindowFunction(expr) =>
        val modifiedExpr = expr
          .transformUp {
            case windowExpr: WindowExpression =>
              // Each Alias gets a fresh exprId, so two window expressions with the same prettyName
              // still resolve to different attributes.
              val alias = Alias(windowExpr, windowExpr.prettyName)()
              val reference = AttributeReference(
                alias.name,
                alias.dataType
              )(alias.exprId)
              innerProjectList += alias
              reference
          }
          .asInstanceOf[NamedExpression]
        outerProjectList += modifiedExpr
      case reference: AttributeReference =>
        innerProjectList += reference
        outerProjectList += reference
      case alias: Alias =>
        innerProjectList += alias
        outerProjectList += AttributeReference(alias.name, alias.dataType)(alias.exprId)
      case expr =>
        val alias = Alias(expr, expr.prettyName)()
        innerProjectList += alias
        val attributeRef = AttributeReference(alias.name, alias.dataType)(alias.exprId)
        outerProjectList += attributeRef
    }

    // Outer expressions may read child columns that the inner list never outputs, such as b in
    // rank() OVER w + b. Those columns are added to the inner list so the outer projection can
    // resolve them.
    val outerRefs = outerProjectList.map(_.references).foldLeft(AttributeSet.empty)(_ ++ _)
    val innerRefs = innerProjectList.map(_.toAttribute)
    val missingRefs = outerRefs -- innerRefs
    innerProjectList ++= missingRefs

    val windowNode = tryCreate(
      plan,
      innerProjectList,
      plan.partitionSpec,
      plan.orderSpec,
      plan.limit,
      plan.child
    )

    // Returns None when the window node could not be built.
    windowNode.map(window => ProjectExec(outerProjectList, window))
  }

  private def tryCreate(
      sourcePlan: SparkPlan,
      projectList: Seq[NamedExpression],
      partitionSpec: Seq[Expression],
      orderSpec: Seq[SortOrder],
      limit: Option[Int],
      child: SparkPlan
  ): Option[PhotonWindowExec] = {
    // Partition, order and window expressions are compiled against the child's columns. The
    // project list uses a context that also knows the window results.
    val exprCtx = PhotonExprCompiler.ExprContext.fromPlan(child)
    val windowExprs = projectList.flatMap { projection =>
      projection.collect {
        case window: WindowExpression => window
      }
    }
    // A project list without a WindowExpression cannot become a window node, so a warning is
    // logged and None is returned.
    if (windowExprs.isEmpty) {
      logWarning(s"Tried to create a windowless window function with projections: $projectList")
      return None
    }
    val resultExprCtx = PhotonExprCompiler.ExprContext.forWindowAggResultExprs(child, windowExprs)
    val sortExprs = orderSpec.map(_.child)
    withPhotonizedExprs(
      sourcePlan,
      Seq(projectList -> resultExprCtx, windowExprs -> exprCtx, partitionSpec -> exprCtx, sortExprs -> exprCtx)
    ) { photonizedExprs =>
      // The destructuring depends on the four groups keeping the order in which they were passed
      // above.
      val Seq(
        protoExprs: Seq[Expr],
        protoWindowExprs: Seq[Expr],
        protoPartitionExprs: Seq[Expr],
        protoOrderChildExprs: Seq[Expr]
      ) = photonizedExprs
      // Compiled sort children are paired with orderSpec by position. nullsFirst is true only for
      // NullsFirst.
      val protoOrderExprs = protoOrderChildExprs.zip(orderSpec).map {
        case (protoExpr, sortOrder) =>
          ExecNode.SortOrder.newBuilder
            .setChild(protoExpr)
            .setAscending(sortOrder.isAscending)
            .setNullsFirst(sortOrder.nullOrdering == NullsFirst)
            .build
      }
      val node = PhotonWindowExec(
        projectList,
        partitionSpec,
        orderSpec,
        limit,
        protoExprs,
        protoWindowExprs,
        protoPartitionExprs,
        protoOrderExprs,
        child
      )
      node.sourceSparkPlan = Some(sourcePlan)
      node
    }
  }
}
