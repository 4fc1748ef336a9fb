/*
 * Replaces a Spark Generate operator with a Photon node that is sent to the engine as a protobuf
 * ExecNode. The companion compiles the generator against the child's expression context through
 * withPhotonizedExprs, then builds the node with those compiled protos and records the plan it
 * came from. recompileProtos runs the same build path again from the node's own fields. protoPlan
 * sends the outer flag and the required child columns as positions within the child's output.
 */
package com.nortevik.photon

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.ExecNode.{GenerateNode, Tag}
import com.nortevik.photon.proto.Expr
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeMap, AttributeSet, Generator, SortOrder}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{GenerateExec, SparkPlan, UnaryExecNode}

/**
 * Photon implementation of Generate.
 */
case class PhotonGenerateExec(
    generator: Generator,
    requiredChildOutput: Seq[Attribute],
    outer: Boolean,
    generatorOutput: Seq[Attribute],
    child: SparkPlan,
    @transient protoExprs: Seq[Expr]
) extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode {

  /**
   * Each output row holds the kept child columns first, followed by the generator's columns.
   */
  override def output: Seq[Attribute] = requiredChildOutput ++ generatorOutput

  override def producedAttributes: AttributeSet = AttributeSet(generatorOutput)

  override def outputPartitioning: Partitioning = child.outputPartitioning

  /**
   * No sort order is reported, even though partitioning is taken from the child.
   */
  override def outputOrdering: Seq[SortOrder] = Nil

  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonGenerateExec.recompileProtos(this)
  }

  override def protoPlan(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager
  ): proto.ExecNode = {
    // Gives each child attribute its position, e.g. child output (a, b, c) maps a→0, b→1, c→2, so
    // required columns (c, a) are sent as 2, 0.
    val attributeMap = AttributeMap(child.output.zipWithIndex)

    val generateNode = GenerateNode.newBuilder()
    generateNode.setOuter(outer)
    requiredChildOutput.map(attributeMap).foreach(generateNode.addRequiredChildOutputs)

    newExecBuilder(ctx, metricsMgr, Tag.GENERATE, protoExprs)
      .setGenerate(generateNode)
      .build()
  }

  override protected def canonicalizeImpl(): SparkPlan = {
    val q = defaultCanonicalize().asInstanceOf[PhotonGenerateExec]
    // Proto expressions are left out of the canonicalized plan.
    q.copy(protoExprs = null)
  }

  /**
   * protoExprs is not shown, so plan strings list only the Catalyst arguments.
   */
  override protected def stringArgsImpl: Iterator[Any] =
    Iterator(generator, requiredChildOutput, outer, generatorOutput, child)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonGenerateExec =
    copy(child = newChild)
}

object PhotonGenerateExec extends PhotonizedNodeBuilder {

  def tryCreate(plan: GenerateExec): Option[PhotonGenerateExec] = {
    tryCreate(
      plan,
      plan.generator,
      plan.requiredChildOutput,
      plan.outer,
      plan.generatorOutput,
      plan.child
    )
  }

  /**
   * The call to get throws if compilation now yields None.
   */
  def recompileProtos(plan: PhotonGenerateExec): PhotonGenerateExec = {
    tryCreate(
      plan,
      plan.generator,
      plan.requiredChildOutput,
      plan.outer,
      plan.generatorOutput,
      plan.child
    ).get
  }

  private def tryCreate(
      sourcePlan: SparkPlan,
      generator: Generator,
      requiredChildOutput: Seq[Attribute],
      outer: Boolean,
      generatorOutput: Seq[Attribute],
      child: SparkPlan): Option[PhotonGenerateExec] = {
    val exprCtx = ExprContext.fromPlan(child)
    // Passes one group holding only the generator, so the result is matched as a one-element Seq.
    withPhotonizedExprs(sourcePlan, Seq((Seq(generator), exprCtx))) {
      case Seq(protoExprs) =>
        val node = PhotonGenerateExec(
          generator,
          requiredChildOutput,
          outer,
          generatorOutput,
          child,
          protoExprs)
        // Keeps a link to the plan this node replaces.
        node.sourceSparkPlan = Some(sourcePlan)
        node
    }
  }

}
