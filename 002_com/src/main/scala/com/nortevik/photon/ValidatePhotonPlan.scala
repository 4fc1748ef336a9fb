package com.nortevik.photon

import java.util.concurrent.atomic.AtomicLong

import com.nortevik.sql.DatabricksSQLConf
import org.apache.spark.internal.Logging
import org.apache.spark.sql.errors.{QueryExecutionErrorsEdge => QueryExecutionErrors}
import org.apache.spark.sql.catalyst.expressions.{Expression, InputFileBlockLength, InputFileBlockStart, InputFileName}
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.adaptive.{InvalidAQEPlanException,
  ValidateSparkPlanEdge => ValidateSparkPlan}
import org.apache.spark.sql.execution.aggregate.BaseAggregateExec
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._

/**
 * A collection of validations for the AQE replan path to ensure certain invariants.
 */
object ValidatePhotonPlan extends Logging {

  /**
   * These counters are shared by all plans. Each one grows by one per failed validation, not per
   * offending node.
   */
  val violatedPartialAggsCounter: AtomicLong = new AtomicLong(0)
  val violatedBroadcastJoinsCounter: AtomicLong = new AtomicLong(0)

  /**
   * The main entry point for a list of validations. The partial agg and broadcast join
   * validations throw an [[InvalidAQEPlanException]] when they fail.
   */
  def validate(plan: SparkPlan): Unit = {
    // Partial aggs are checked first. When both checks would fail, only the partial-agg exception
    // is thrown and the broadcast counter is not incremented.
    validatePartialAggs(plan)
    validateBroadcastJoins(plan)
    if (plan.conf.getConf(DatabricksSQLConf.ROW_TO_COLUMNAR_INCOMPATIBLE_EXPR_INVARIANT_ENABLED)) {
      validateNoInputFileExprOverRowToCol(plan)
    }
  }

  /**
   * Goes through the physical plan and throws an [[InvalidAQEPlanException]] if any final
   * [[BaseAggregateExec]] node has Photonized partial aggs that are unsafe, i.e. either the final
   * agg contains malformed aggregate expressions, or the partial agg produces some of the
   * aggregation buffers consumed by the final agg.
   */
  private def validatePartialAggs(plan: SparkPlan): Unit = {
    // collectUnsafePhotonizedPartialAggs already flags partial & final agg pairs if either they
    // contain some malformed aggregate expressions or the partial agg feeds the final agg's
    // input buffers.
    val unsafePartialAggs = collectUnsafePhotonizedPartialAggs(plan)
    if (unsafePartialAggs.nonEmpty) {
      violatedPartialAggsCounter.incrementAndGet()
      val aggMessage = unsafePartialAggs.map { case (partialAgg, finalAgg) =>
        s"Partial agg:\n$partialAgg\nFinal agg:$finalAgg"
      }.mkString("\n")
      val message = "Photon plan invariant violated: mixed Spark/Photon partial/final aggs " +
        s"detected.\nUnsafe Photonized partial aggs:\n$aggMessage. \nPlan:$plan"
      // The full plan is logged before the throw, so it stays visible even if the caller catches
      // the exception.
      logWarning(message)
      throw new InvalidAQEPlanException(message, plan)
    }
  }

  /**
   * Runs [[ValidateSparkPlan]] over the plan, collecting the broadcast joins whose build plans
   * are incompatible regarding Photonized vs. not-Photonized nodes. Throws an
   * [[InvalidAQEPlanException]] if any such broadcast is found.
   */
  private def validateBroadcastJoins(plan: SparkPlan): Unit = {
    val invalidBroadcasts = new scala.collection.mutable.ArrayBuffer[Seq[SparkPlan]]()
    // The buffer is passed in so the offending broadcasts can be reported and counted here.
    new ValidateSparkPlan(Some(invalidBroadcasts))(plan)
    if (invalidBroadcasts.nonEmpty) {
      violatedBroadcastJoinsCounter.incrementAndGet()
      val message = "Photon plan invariant violated: Broadcast joins have " +
        s"incompatible build plans regarding" +
        s"Photonized vs. not-Photonized: $invalidBroadcasts."
      logWarning(s"$message\nPlan:\n$plan")
      throw new InvalidAQEPlanException(message, plan)
    }
  }

  /**
   * The entry point to ensure there is no input file expression over an incompatible row-to-column
   * transition.
   */
  private def validateNoInputFileExprOverRowToCol(plan: SparkPlan): Unit = {
    def validateImpl(node: SparkPlan, incompatibleExpr: Option[Expression]): Unit = node match {
      case p if incompatibleExpr.nonEmpty && p.supportsColumnar && p.children.size > 0
          && p.children.exists(!_.supportsColumnar) =>
        // The plan is invalid if there is an incompatible expr found previously in the plan, and
        // the current node is columnar and has any non-columnar child.
        throw QueryExecutionErrors.rowToColumnarAppearsWithIncompatibleExpr(
          incompatibleExpr.get)
      case r: RowToColumnarTransition if incompatibleExpr.nonEmpty &&
          r.children.exists(c => c.supportsColumnar && c.supportsRowBased) =>
        // The plan is invalid if there is an incompatible expr found previously in the plan, and
        // the current node is a row<->col transition with a child that is both columnar and
        // row based.
        throw QueryExecutionErrors.rowToColumnarAppearsWithIncompatibleExpr(
          incompatibleExpr.get)
      // This case is tried after the two throwing cases, so a columnar exchange with a row-based
      // child still throws. Only the nodes below it start again with no pending expression.
      case e: Exchange =>
        // Restart the search below the exchange.
        e.children.foreach(c => validateImpl(c, None))
      case p =>
        // Propagate incompatible expressions to its children.
        val newIncompatibleExpr: Option[Expression] = incompatibleExpr match {
          // Once an input-file expression is found, it is passed down unchanged, and nodes below
          // are not scanned again until an exchange.
          case Some(_) => incompatibleExpr
          case None =>
            // Check if node.expressions contains any incompatible expr.
            val exprs = p.expressions.map(_.find {
              case _: InputFileName | _: InputFileBlockStart | _: InputFileBlockLength => true
              case _ => false
            })
            // Each entry of exprs holds the first input-file expression in one node expression.
            // find returns an Option of that Option, and getOrElse(None) flattens it, so only the
            // first match in the node is carried down.
            exprs.find(_.nonEmpty).getOrElse(None)
        }
        p.children.foreach(c => validateImpl(c, newIncompatibleExpr))
    }
    validateImpl(plan, None)
  }

  /**
   * Collects the unsafe Photonized partial aggs together with their corresponding final aggs.
   * @return Unsafe Photon partial aggs and its final aggs.
   */
  def collectUnsafePhotonizedPartialAggs(plan: SparkPlan): Seq[(PhotonizedNode, SparkPlan)] = {
    plan.collect {
      case f: BaseAggregateExec if f.isFinalAggregate => f
    }.flatMap { finalAgg =>
      val inputAggBuffers = finalAgg.aggregateExpressions.flatMap {
        _.aggregateFunction.inputAggBufferAttributes.map(_.toAttribute)
      }.toSet
      val hasMalformedExprs =
        PhotonizedAggBuilder.findMalformedAggregateExpressions(
          finalAgg.aggregateExpressions,
          finalAgg.child
        ).nonEmpty

      // A Photon partial agg is flagged for every final agg with malformed expressions. Otherwise
      // it is flagged only when its output overlaps the final agg's input buffer attributes.
      finalAgg.collectPartialAggNodes.collect {
        case photon: PhotonizedNode
          if photon.isInstanceOf[PhotonAgg] &&
            (hasMalformedExprs ||
              photon.output.toSet.intersect(inputAggBuffers).nonEmpty) =>
          (photon, finalAgg)
      }
    }
  }

}
