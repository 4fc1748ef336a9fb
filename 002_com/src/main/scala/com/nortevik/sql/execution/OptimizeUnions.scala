package com.nortevik.sql.execution

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.execution.window.RunningWindowFunctionExec
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, AttributeMap, Expression, Generator}
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.execution.aggregate.{HashAggregateExec, SortAggregateExec}
import org.apache.spark.sql.execution.joins.{BroadcastHashJoinExec, BroadcastNestedLoopJoinExec, SortMergeJoinExec}
import org.apache.spark.sql.execution.{BinaryExecNode, CodegenSupport, DeserializeToObjectExec, ExpandExec, FilterExec, GenerateExec, LocalLimitExec, MapElementsExec, ProjectExec, SampleExec, SerializeFromObjectExec, SortExec, SparkPlan, UnaryExecNode, UnionExec}

/**
 * This rule optimizes the execution of [[UnionExec]] by pulling up unary nodes and [[UnionExec]]
 * from the node's children in order to optimize whole-stage codegen.
 *
 * This transformation starts at the lowest [[UnionExec]] in the hierarchy and moves up, this
 * allows us to match a large set of nodes during one call of this rule.
 *
 * CAUTION: This rule can duplicate the input.
 *
 * This rule can pull up, among others, the following unary nodes:
 * - A [[ProjectExec]], this is the primary use case for this rule. Pulling up [[ProjectExec]]s
 *   allows us to optimize the whole stage codegen phase.
 *
 * - A [[FilterExec]] nodes, one of the child blocks of whole stage codegen. Please note that this
 *   can also negatively impact whole stage codegen, because we cannot pull up non-deterministic
 *   [[FilterExec]] nodes.
 *
 * - A [[LocalLimitExec]].
 */
object OptimizeUnions extends DatabricksEdgeRule[SparkPlan] {
  /**
   * When Photon is on, the rule runs even if whole-stage codegen or the union flag is off.
   */
  override def isEnabled: Boolean = {
    val conf = this.conf
    (conf.wholeStageEnabled &&
      conf.getConf(DatabricksSQLConf.UNION_OPTIMIZATION_ENABLED)) ||
      conf.getConf(DatabricksSQLConf.PHOTON_ENABLED)
  }

  override def rewrite(plan: SparkPlan): SparkPlan = plan.transformUp {
    // Flatten child [[UnionExec]]s into their parent, this uncovers optimizations below.
    case UnionExec(children) =>
      // One level of flattening is enough because transformUp has already flattened the unions
      // below.
      UnionExec(children.flatMap {
        case UnionExec(grandChildren) => grandChildren
        case other => other :: Nil
      })

    // Push projections on top of the [[UnionExec]] below the [[UnionExec]].
    case exec: ExpandExec if exec.child.isInstanceOf[UnionExec] =>
      createUnion(exec.child.asInstanceOf[UnionExec]) { case (map, child) =>
        val newProjections = exec.projections.map(_.map(rewriteAttributes(_, map)))
        // The original output attributes are kept, so the union's parent still resolves them
        // without any rewrite.
        val newExpand = ExpandExec(newProjections, exec.output, child)
        newExpand.copyTagsFrom(exec)
        newExpand
      }

    // Push generators on top of the [[UnionExec]] below the [[UnionExec]].
    case exec: GenerateExec if exec.child.isInstanceOf[UnionExec] =>
      createUnion(exec.child.asInstanceOf[UnionExec]) { case (map, child) =>
        val newChildOutputs = exec.requiredChildOutput.map(rewriteAttributes(_, map))
        val newGenerate = GenerateExec(
          rewriteAttributes[Generator](exec.generator, map),
          newChildOutputs,
          exec.outer,
          exec.generatorOutput,
          child)
        newGenerate.copyTagsFrom(exec)
        newGenerate
      }

    // Push unary nodes below the [[UnionExec]]s. We need both the attributes of the child and
    // [[UnionExec]] as the unary expressions are usually rewritten versions of the
    // [[UnionExec]]'s output.
    case UnaryExecNode(unary, union: UnionExec) if canPullUpUnion(unary) =>
      createUnion(union) { case (map, child) =>
        unary
          .withNewChildren(child :: Nil)
          .mapExpressions(rewriteAttributes(_, map))
      }

    // Push binary nodes below the [[UnionExec]]s in such a way that we distribute the [[UnionExec]]
    // over the children of the binary node.
    case b: BinaryExecNode if canPullUpUnion(b) =>
      // Skips the rewrite when some left and right branches share an attribute, because the copied
      // join would then see the same attribute on both sides.
      def hasDuplicateAttributes(
          leftChildren: Seq[SparkPlan],
          rightChildren: Seq[SparkPlan]): Boolean =
        leftChildren.exists(left => rightChildren.exists(right =>
          left.outputSet.intersect(right.outputSet).nonEmpty))

      // A non-union side yields a single plan. With one plan on each side there is nothing to
      // distribute.
      val leftChildren = extractPlans(b.left)
      val rightChildren = extractPlans(b.right)

      // We do not want to expand otherwise we would generate an n*m join. Or if we end up with
      // join between equivalent children.
      if (leftChildren.size == 1 && rightChildren.size == 1 ||
        hasDuplicateAttributes(leftChildren, rightChildren)) {
        b
      } else {
        // Distributes the join over both unions: with 2 left and 3 right branches this builds 6
        // joins, each reading one left and one right branch. Branches are reused across joins, so
        // input is duplicated.
        UnionExec(leftChildren.flatMap { left =>
          rightChildren.map { right =>
            // Attributes are paired by position across the concatenated left and right outputs, so
            // each branch must expose its outputs in the same order as the union it came from.
            val current = b.left.output ++ b.right.output
            val updated = left.output ++ right.output
            val map = AttributeMap(current.zip(updated))
            b.withNewChildren(left :: right :: Nil)
              .mapExpressions(rewriteAttributes(_, map))
          }
        })
      }
  }

  private def canPullUpUnion(plan: SparkPlan): Boolean = {
    // Each pushed copy evaluates its expressions separately, so only nodes whose expressions are
    // all deterministic are copied.
    def canPullUp(c: CodegenSupport): Boolean = c.supportCodegen &&
      c.asInstanceOf[QueryPlan[_]].expressions.forall(_.deterministic)

    // Sort aggregates are checked for determinism only, not for codegen support.
    def canPullUpSortAgg(c: SortAggregateExec): Boolean =
      c.expressions.forall(_.deterministic)

    plan match {
      case p: ProjectExec => canPullUp(p)
      case p: FilterExec => canPullUp(p)
      case p: SampleExec => canPullUp(p)
      case p: LocalLimitExec => canPullUp(p)
      case p: HashAggregateExec => canPullUp(p)
      case p: SortAggregateExec => canPullUpSortAgg(p)
      case p: SortExec => canPullUp(p)
      case p: RunningWindowFunctionExec => canPullUp(p)
      case p: MapElementsExec => canPullUp(p)
      case p: SerializeFromObjectExec => canPullUp(p)
      case p: DeserializeToObjectExec => canPullUp(p)
      case p: SortMergeJoinExec => canPullUp(p)
      case p: BroadcastHashJoinExec => canPullUp(p)
      case p: BroadcastNestedLoopJoinExec => canPullUp(p)
      // Any other node is never pushed below a union.
      case _ => false
    }
  }

  private def createUnion(union: UnionExec)(f: (AttributeMap[Attribute], SparkPlan) => SparkPlan)
  : UnionExec = {
    val children = union.children.map { child =>
      // Union output attributes match each child's output by position. This map turns references
      // to the union into references to that child.
      val map = AttributeMap(union.output.zip(child.output))
      f(map, child)
    }
    UnionExec(children)
  }

  /**
   * Attributes missing from the map are left unchanged.
   */
  private def rewriteAttributes[T <: Expression](expression: T, map: AttributeMap[Attribute]): T =
    expression.transformUp {
      case a: Attribute => map.getOrElse(a, a)
      case a: Alias =>
        // We need to keep the original expr ids in the case a WSCG enabled
        // node holds references to expr ids.
        val attr = a.toAttribute
        val fixedAttr = map.getOrElse(attr, attr)
        Alias(a.child, a.name)(
          exprId = fixedAttr.exprId,
          qualifier = a.qualifier,
          explicitMetadata = a.explicitMetadata)
    }.asInstanceOf[T]

  private def extractPlans(plan: SparkPlan): Seq[SparkPlan] = plan match {
    case UnionExec(children) => children
    case other => other :: Nil
  }
}
