package com.nortevik.sql.optimizer

import java.util.{Collections, IdentityHashMap}

import scala.collection.mutable

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.execution.adaptive.{AdaptiveCancelShuffleHelper, AQEBlockBloomFilterFactory, AQEBloomFilterInjectionCriteria}
import com.nortevik.sql.expressions.DynamicPruningSubquery

import org.apache.spark.sql.catalyst.optimizer.{BlockBloomFilterFactory, ColumnPruning, InjectRuntimeFilterEdge => InjectRuntimeFilter, JoinHelper, JoinSelectionHelper}
import org.apache.spark.sql.catalyst.optimizer.StaticBloomFilterInjectionCriteria
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.PredicateHelperEdge.isSelectiveFilterOverLeaf
import org.apache.spark.sql.catalyst.planning.ExtractEquiJoinKeys
import org.apache.spark.sql.catalyst.plans._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._
import org.apache.spark.sql.catalyst.trees.TreePattern._
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.LOGICAL_RELATION_QUALIFY_BLOOM_FILTER
import org.apache.spark.sql.execution.dynamicpruning.PartitionPruning
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{UtilsEdge => Utils}
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

/**
 * Propagates dynamic filters across multi-way inner-like / left-semi joins.
 *
 * Join inputs that carry selective filters and are small enough to broadcast are treated as
 * dimension candidates. They are connected to the other join inputs through equi-join
 * conditions (optionally extended through transitive closure), forming a join graph. For each
 * edge of the graph, the rule tries to inject a dynamic partition pruning filter into the
 * partner side, and otherwise a row-level runtime (bloom) filter, when a shuffled join lies on
 * the path between the two sides.
 */
case class DynamicFilterPropagation(isAdaptive: Boolean = false)
  extends DatabricksEdgeRule[LogicalPlan] with JoinHelper
  with JoinSelectionHelper with PredicateHelper {

  private val predicateTransitiveClosureEnabled =
    conf.getConf(DatabricksSQLConf.Optimizer.GENERATE_PREDICATES_THROUGH_TRANSIITVE_CLOSURE)

  private type JoinPartners = mutable.ArrayBuffer[JoinPartner]
  /**
   * This rule is only enabled if:
   * - the AQE-independent main switch
   *   [[DatabricksSQLConf.Optimizer.DYNAMIC_FILTER_PROPAGATION]] is turned on
   * - we are not in AQE mode, or the AQE-specific sub-switch
   *   [[DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_DYNAMIC_FILTER_PROPAGATION]] is turned on
   */
  override def isEnabled: Boolean = SQLConf.get.getConf(
    DatabricksSQLConf.Optimizer.DYNAMIC_FILTER_PROPAGATION) && (!isAdaptive
    || conf.getConf(DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_DYNAMIC_FILTER_PROPAGATION))

  override def rewrite(plan: LogicalPlan): LogicalPlan =
    // In adaptive mode only subtrees carrying the bloom-filter qualification pattern are visited.
    plan.transformDownWithPruning(t => t.containsAnyPattern(INNER_LIKE_JOIN, LEFT_SEMI_OR_ANTI_JOIN)
      && (!isAdaptive || t.containsPattern(LOGICAL_RELATION_QUALIFY_BLOOM_FILTER)), ruleId) {
      // The ProcessedJoin wrappers left by rewriteInternal are converted back to plain joins in
      // the second pass.
      case j @ Join(_, _, LeftSemi | _: InnerLike, _, _) => rewriteInternal(j)
    }.transformDown {
      // Convert the ProcessedJoin markers back to regular joins.
      case p: ProcessedJoin => p.toJoin
    }

  /**
   * Extracts multi-join plan sequence from the root join node and rewrite it if needed.
   */
  private def rewriteInternal(join: Join): LogicalPlan = {
    val (items, conditions, joins) = extractJoinInputs(join)
    val graph = createJoinGraph(items, conditions)
    if (graph.isDefined) {
      DynamicFilterExplorer(join, graph.get, joins).tryInjectDynamicFilters()
    } else {
      join
    }
  }

  /**
   * Recognize a sub-plan with selective filters as a potential candidate for broadcasting.
   */
  private def isFilteredBroadcastItem(item: JoinInput): Boolean = {
    // The plan must be deterministic and small enough to broadcast.
    item.plan.deterministic && canBroadcastBySize(item.plan, conf) && (
      isSelectiveFilterOverLeaf(item.plan)
        || (isAdaptive
        && AdaptiveCancelShuffleHelper.hasMaterializedStageWithSelectiveFilter(item.plan)))
  }

  /**
   * Builds a join graph from a bunch of join inputs.
   * First, attach the conditions to its member associated join inputs.
   * Then the inputs that qualify as filtered broadcast items are separated from the others.
   * Finally the equi-join conditions connect the join graph by adding edges from the filtered
   * broadcast items to the other inputs.
   */
  private def createJoinGraph(
      items: Seq[JoinInput],
      conditions: ExpressionSet): Option[JoinGraph] = {
    // The star/snowflake schema join should have at least 3 join inputs.
    if (items.size <= 2) return None

    // Ignore if there exists ambiguous attributes.
    if (hasAmbiguousAttribute(items.map(_.plan))) return None

    // Attach filter conditions to join inputs to identify join inputs as dimension candidates.
    val appliedFilterConditions = mutable.Buffer.empty[Expression]
    // Conditions that reference only one input become a Filter on that input, which can make it a
    // dimension candidate. Equi-join conditions span two inputs and are not absorbed.
    val filteredItems = items.map { item =>
      val filterConditions = conditions.filter(canEvaluate(_, item.plan))
      if (filterConditions.nonEmpty) {
        appliedFilterConditions ++= filterConditions
        JoinInput(Filter(filterConditions.reduce(And), item.plan))(item.ancestorJoins)
      } else item
    }

    // Generates equality predicates through transitive closure over the remaining conditions to
    // reveal more filter opportunities. This is skipped when the number of conditions exceeds
    // the configured threshold.
    val prunedConditions = conditions -- appliedFilterConditions
    // The transitive closure grows with the number of conditions, so it runs only up to the
    // configured count.
    val equivalentConditions = if (predicateTransitiveClosureEnabled
      && prunedConditions.size <= conf.getConf(
        DatabricksSQLConf.Optimizer.GENERATE_PREDICATES_THROUGH_TRANSITIVE_CLOSURE_THRESHOLD)) {
      generateEqualityPredicatesThroughTransitiveClosure(prunedConditions)
    } else {
      prunedConditions
    }

    // Inputs that are not candidates can only be edge targets. With no candidate there is no edge,
    // and no graph is returned.
    val (filteredBcastItems, otherItems) = filteredItems.partition(isFilteredBroadcastItem)
    if (filteredBcastItems.isEmpty) {
      return None
    }

    // Construct the join graph, where nodes are join inputs and edges are connected by join
    // conditions between join inputs.
    val joinGraph = new JoinGraph
    equivalentConditions.foreach(joinGraph.update(_, filteredBcastItems, otherItems))
    joinGraph.compressEdges()

    Some(joinGraph)
  }

  /**
   * Extracts join inputs from a multi-way join together with their ancestor joins, the
   * collected join conditions and the visited joins.
   */
  private def extractJoinInputs(plan: LogicalPlan)
  : (Seq[JoinInput], ExpressionSet, java.util.Set[Join]) = {
    val (inputs, conditions, joins) = extractJoinInputsInternal(plan)
    // Reverse the ancestor joins so that the root join comes first.
    (inputs.map(i => JoinInput(i.plan)(i.ancestorJoins.reverse)), conditions, joins)
  }

  /**
   * Helper method for extracting join inputs from a multi-way join.
   * Only inner-like or left-semi joins with equi-join keys are traversed.
   */
  private def extractJoinInputsInternal(plan: LogicalPlan)
  : (Seq[JoinInput], ExpressionSet, java.util.Set[Join]) = {
    plan match {
      case join @ ExtractEquiJoinKeys(joinType, leftKeys, rightKeys, _, _, left, right, _)
        if (joinType.isInstanceOf[InnerLike] || joinType == LeftSemi) &&
          leftKeys.nonEmpty && rightKeys.nonEmpty =>
        val (leftPlans, leftConditions, leftJoins) = extractJoinInputsInternal(left)
        val (rightPlans, rightConditions, rightJoins) = extractJoinInputsInternal(right)
        // Each enclosing join is appended on the way back out of the recursion, so the list runs
        // from the direct parent up to the root until extractJoinInputs reverses it.
        leftPlans.foreach(_.ancestorJoins.append(join))
        rightPlans.foreach(_.ancestorJoins.append(join))
        // An identity set, because structurally equal Join nodes at different positions must stay
        // distinct when the processed joins are marked later.
        val joins = Collections.newSetFromMap(new IdentityHashMap[Join, java.lang.Boolean]())
        joins.addAll(leftJoins)
        joins.addAll(rightJoins)
        joins.add(join)
        (leftPlans ++ rightPlans,
          leftConditions ++ rightConditions ++ splitConjunctivePredicates(join.condition.get),
          joins)

      // Similar to join, also looks through a project with a project list of attributes only
      // sitting on top of a join.
      case Project(projectList, j @ ExtractEquiJoinKeys(joinType, leftKeys, rightKeys, _, _, _, _, _))
        if (joinType.isInstanceOf[InnerLike] || joinType == LeftSemi) &&
          leftKeys.nonEmpty && rightKeys.nonEmpty &&
          projectList.forall(_.isInstanceOf[Attribute]) =>
        // The Project is dropped rather than kept as an input, and it is not added to the visited
        // join set.
        extractJoinInputsInternal(j)

      // Reaches a leaf node with an empty ancestor join array that is filled in while returning
      // from the recursion.
      case plan =>
        (JoinInput(plan)(new mutable.ArrayBuffer[Join]()) :: Nil, ExpressionSet(),
          Collections.newSetFromMap(new IdentityHashMap[Join, java.lang.Boolean]()))
    }
  }

  /**
   * Case-class equality covers only the first parameter list, so two inputs with equal plans but
   * different ancestorJoins are equal and share one key in the join graph's HashMap.
   */
  case class JoinInput(plan: LogicalPlan)(val ancestorJoins: mutable.ArrayBuffer[Join])

  private case class JoinPartner(input: JoinInput, predicates: Seq[Expression])

  private class JoinGraph {
    private val sourceToEdges = new mutable.HashMap[JoinInput, JoinPartners]
    def update(
        condition: Expression,
        filteredBcastItems: Seq[JoinInput],
        otherItems: Seq[JoinInput]): Unit = condition match {
      case EqualTo(leftKey, rightKey) =>
        tryUpdate(condition, leftKey, rightKey, filteredBcastItems, otherItems)
        // Both orientations are tried, so either side of an equality may be the dimension.
        // Conditions that are not EqualTo never form an edge.
        tryUpdate(condition, rightKey, leftKey, filteredBcastItems, otherItems)
      case _ =>
    }
    def compressEdges(): Unit = {
      // Groups the partners of each source by their join input.
      sourceToEdges.transform { (_, p) =>
        // This only regroups partners so that the ones for the same input are adjacent. Each
        // partner still holds its own single predicate.
        mutable.ArrayBuffer(p.groupBy(_.input).flatten(_._2).toSeq: _*)
      }
    }
    def iterator: Iterator[(JoinInput, JoinPartners)] = sourceToEdges.iterator

    private def tryUpdate(
        condition: Expression,
        leftKey: Expression,
        rightKey: Expression,
        filteredBcastItems: Seq[JoinInput],
        otherItems: Seq[JoinInput]): Unit = {
      // A constant key or one without references could be evaluated against any input, so it is
      // not used to pick one.
      if (!leftKey.foldable && !leftKey.references.isEmpty &&
        !rightKey.foldable && !rightKey.references.isEmpty) {
        // The first input that can evaluate the key wins.
        val broadcastItem = findEvaluablePlan(leftKey, filteredBcastItems)
        val otherItem = findEvaluablePlan(rightKey, otherItems)
        if (broadcastItem.isDefined && otherItem.isDefined
          && !hasSimilarPreShuffleJoinFilter(otherItem.get, rightKey)) {
          val source = broadcastItem.get
          if (!sourceToEdges.contains(source)) {
            sourceToEdges.put(source, new mutable.ArrayBuffer[JoinPartner]())
          }
          sourceToEdges(source).append(JoinPartner(otherItem.get, condition :: Nil))
        }
      }
    }
  }

  /**
   * Injects dynamic partition pruning filters or row-level runtime filters using the join graph.
   */
  private case class DynamicFilterExplorer(
      plan: LogicalPlan,
      joinGraph: JoinGraph,
      joins: java.util.Set[Join]) {

    private val rewriteMap = new IdentityHashMap[LogicalPlan, LogicalPlan]()

    /**
     * Attempts to inject a dynamic partition pruning filter for each edge of the join graph,
     * falling back to a row-level filter if that is not applied.
     */
    def tryInjectDynamicFilters(): LogicalPlan = {
      for ((dim, partners) <- joinGraph.iterator; partner <- partners) {
        val rewritten = exploreDynamicPruning(dim, partner)
        if (!rewritten) {
          exploreRowLevelFilters(dim, partner)
        }
      }
      // Mark the processed join nodes so that they are not visited again by this rule.
      val withProcessedJoinsMarked = plan.transformDownWithPruning(
        _.containsAnyPattern(INNER_LIKE_JOIN, LEFT_SEMI_OR_ANTI_JOIN)) {
        // Marking turns every join of this multi-way group into a non-Join node, so the outer
        // transformDown does not treat inner joins as new roots.
        case j: Join if joins.contains(j) => ProcessedJoin(j)
      }
      val rewrittenPlan = withProcessedJoinsMarked.transformUp {
        // Keys are the original input plan instances, matched by identity. transformDown leaves
        // nodes that did not change as the same instances.
        case p: LogicalPlan if rewriteMap.containsKey(p) => rewriteMap.get(p)
      }
      if (Utils.isTesting) {
        // The root has become a ProcessedJoin, which extraction treats as a leaf, so the returned
        // join set must be empty.
        assert(rewrittenPlan.isInstanceOf[ProcessedJoin]
          && extractJoinInputs(rewrittenPlan)._3.isEmpty, rewrittenPlan)
      }
      rewrittenPlan
    }

    private def getOrElse(
        map: IdentityHashMap[LogicalPlan, LogicalPlan],
        key: LogicalPlan,
        default: LogicalPlan): LogicalPlan = {
      val value = map.get(key)
      // IdentityHashMap returns null for an absent key.
      if (value == null) default else value
    }

    /**
     * Tries to inject dynamic partition pruning filters into the partner side using the
     * dimension. Returns true if the partner side was rewritten.
     */
    private def exploreDynamicPruning(dim: JoinInput, partner: JoinPartner): Boolean = {
      if (!shouldExploreDynamicPruning(dim, partner.input)) {
        return false
      }

      val newDimOpt = cleanupDynamicPruning(dim, partner.input)
      if (newDimOpt.isEmpty) return false
      val newDim = newDimOpt.get

      val newJoin = ColumnPruning(
        Join(getOrElse(rewriteMap, partner.input.plan, partner.input.plan), newDim.plan, LeftSemi,
          Some(toConjunctiveCondition(partner.predicates)), JoinHint(None, None)))

      val planWithDynamicPruning = FilePruning(PartitionPruning(newJoin))
      // An unchanged plan means no pruning filter was added, and the caller falls back to a
      // row-level filter.
      if (!planWithDynamicPruning.fastEquals(newJoin)) {
        assert(planWithDynamicPruning.isInstanceOf[Join])
        val newJoinWithDynamicPruning = planWithDynamicPruning.asInstanceOf[Join]
        // Wrapping the rewritten join in a ProcessedJoin stops the outer transformDown from
        // visiting it again. The hint flag makes later visits skip creation sides whose parent is
        // this made-up join.
        rewriteMap.put(partner.input.plan,
          ProcessedJoin(newJoinWithDynamicPruning.copy(hint = newJoinWithDynamicPruning.hint
            .copyEdge(madeUpForDynamicPruning = true))))
        true
      } else false
    }

    /**
     * Tries to inject a row-level runtime filter into the partner side using the dimension.
     */
    private def exploreRowLevelFilters(dim: JoinInput, partner: JoinPartner): Unit = {
      if (!shouldExploreRowLevelFilter(dim, partner.input)) {
        return
      }

      val newDimOpt = cleanupDynamicPruning(dim, partner.input)
      if (newDimOpt.isEmpty) return
      val newDim = newDimOpt.get

      val newJoin = Join(getOrElse(rewriteMap, partner.input.plan, partner.input.plan),
        newDim.plan, LeftSemi, Some(toConjunctiveCondition(partner.predicates)),
        JoinHint(None, Some(HintInfo(Some(NO_BROADCAST_HASH)))))
      val planWithRowLevelFilter = if (isAdaptive) {
        new InjectRuntimeFilter(AQEBloomFilterInjectionCriteria, AQEBlockBloomFilterFactory)
          .apply(newJoin)
      } else {
        new InjectRuntimeFilter(StaticBloomFilterInjectionCriteria, BlockBloomFilterFactory)
          .apply(newJoin)
      }
      assert(planWithRowLevelFilter.isInstanceOf[Join])
      val newJoinWithRowLevelFilter = planWithRowLevelFilter.asInstanceOf[Join]
      // Only the filtered application side is kept, and the synthetic semi join is discarded. An
      // unchanged left side means no filter was injected.
      if (!newJoinWithRowLevelFilter.left.fastEquals(partner.input.plan)) {
        rewriteMap.put(partner.input.plan, newJoinWithRowLevelFilter.left)
      }
    }
  }

  private def findEvaluablePlan(expr: Expression, inputs: Seq[JoinInput]): Option[JoinInput] =
    inputs.collectFirst {
      case input if canEvaluate(expr, input.plan) => input
    }

  /**
   * Checks whether any join from `destinationIndex` down to the source input on its ancestor
   * join path cannot be planned as a broadcast hash join.
   */
  private def hasShuffledJoinOnPath(source: JoinInput, destinationIndex: Int): Boolean = {
    var index = destinationIndex
    while (index < source.ancestorJoins.size) {
      // Checks the joins from destinationIndex down to the direct parent, which is the last entry.
      if (!canPlanAsBroadcastHashJoin(source.ancestorJoins(index), conf)) {
        return true
      }
      index += 1
    }
    false
  }

  private def hasSharedReferences(joinCondition: Option[Expression], predicate: Expression)
  : Boolean = {
    joinCondition.exists(e => e.references.intersect(predicate.references).nonEmpty)
  }

  /**
   * Returns the index of the least common ancestor join of two join inputs within their
   * ancestor join paths.
   */
  private def leastCommonAncestorIndex(left: JoinInput, right: JoinInput) = {
    val creationSideJoins = left.ancestorJoins
    val applicationSideAncestorJoins = right.ancestorJoins
    // Every extracted input sits under at least the root join, and the root is the first entry of
    // both lists.
    require(creationSideJoins.nonEmpty)
    require(applicationSideAncestorJoins.nonEmpty)

    // ancestorJoins run root first, so the common prefix ends at the lowest shared join. For
    // example, [J0, J1, J2] and [J0, J1, J3] stop at index 2 and return 1, which is J1.
    var index = 0
    while (index < creationSideJoins.size
      && index < applicationSideAncestorJoins.size
      && (creationSideJoins(index) eq applicationSideAncestorJoins(index))) {
      index += 1
    }
    index - 1
  }

  /**
   * Dynamic partition pruning is only explored outside of AQE, for creation sides that were not
   * made up for dynamic pruning, and when a shuffled join lies on the path from the least common
   * ancestor join to the creation side.
   */
  private def shouldExploreDynamicPruning(
      creationSide: JoinInput,
      applicationSide: JoinInput): Boolean = {
    // The last ancestor is the direct parent join.
    if (isAdaptive
      || creationSide.ancestorJoins.last.hint.madeUpForDynamicPruning) {
      return false
    }

    val lcaIndex = leastCommonAncestorIndex(creationSide, applicationSide)
    if (hasShuffledJoinOnPath(creationSide, lcaIndex)) {
      return true
    }

    // Skip if the least common ancestor join already joins the two sides directly.
    if (!predicateTransitiveClosureEnabled) return false
    val lca = creationSide.ancestorJoins(lcaIndex)
    // With transitive closure on, a path without a shuffled join is still explored unless the lca
    // condition already references both sides.
    val joinOnPartitionKeys = lca.condition.exists { c =>
      c.references.exists(creationSide.plan.outputSet.contains) &&
        c.references.exists(applicationSide.plan.outputSet.contains)
    }
    if (joinOnPartitionKeys) return false
    true
  }

  /**
   * Removes dynamic pruning subqueries from the creation side whose pruning filters were
   * injected on the path between the application side and the least common ancestor join,
   * to avoid cyclic dynamic pruning.
   */
  private def cleanupDynamicPruning(
      creationSide: JoinInput,
      applicationSide: JoinInput): Option[JoinInput] = {
    if (!creationSide.plan.containsPattern(DYNAMIC_PRUNING_SUBQUERY)) {
      return Some(creationSide)
    }

    val dynamicPruningBuildQueryIds = creationSide.plan
      .collect { case f: Filter =>
        f.condition.collect { case d: DynamicPruningSubquery => d.buildQueryId }
      }.flatten.toSet
    val cyclicDynamicPruningIds = new mutable.HashSet[Long]
    val applicationSideAncestorJoins = applicationSide.ancestorJoins
    val lca = leastCommonAncestorIndex(creationSide, applicationSide)
    var index = applicationSideAncestorJoins.size - 1

    var current = applicationSide.plan
    // Walk up from the application side to the lca join to collect cyclic DPPs injected
    // along the path.
    while (index >= lca) {
      val ancestorJoin = applicationSideAncestorJoins(index)
      val hint = ancestorJoin.hint
      assert(inSubtree(current, ancestorJoin.left) || inSubtree(current, ancestorJoin.right),
        s"current: $current\n ancestor: $ancestorJoin")
      if (inSubtree(current, ancestorJoin.left)
        && hint.leftHint.exists(_.dynamicPruningFilterId
        .exists(dynamicPruningBuildQueryIds.contains))) {
        // A filter id on this path that is also built by a subquery inside the creation side would
        // let the two sides prune each other.
        cyclicDynamicPruningIds.add(hint.leftHint.get.dynamicPruningFilterId.get)
      }
      if (inSubtree(current, ancestorJoin.right)
        && hint.rightHint.exists(_.dynamicPruningFilterId
        .exists(dynamicPruningBuildQueryIds.contains))) {
        cyclicDynamicPruningIds.add(hint.rightHint.get.dynamicPruningFilterId.get)
      }
      current = ancestorJoin
      index -= 1
    }

    // Replaces the cyclic DPPs with TrueLiteral.
    if (cyclicDynamicPruningIds.isEmpty) return Some(creationSide)
    val newCreationSidePlan = creationSide.plan.transformAllExpressionsUpWithPruning(
      _.containsPattern(DYNAMIC_PRUNING_SUBQUERY)) {
      case d: DynamicPruningSubquery if cyclicDynamicPruningIds.contains(d.buildQueryId) =>
        Literal.TrueLiteral
    }
    val newCreationSide = JoinInput(newCreationSidePlan)(creationSide.ancestorJoins)
    // Turning cyclic subqueries into true can remove the selective filter, so the input is checked
    // again and dropped if it no longer qualifies.
    Some(newCreationSide).filter(isFilteredBroadcastItem)
  }

  private def inSubtree(child: LogicalPlan, plan: LogicalPlan): Boolean = {
    (child == plan) || (plan match {
      // Extraction looks through attribute-only projects above joins, so the recorded ancestor's
      // child may be such a Project over the node that was reached.
      case Project(_, grandChild) => child == grandChild
      case _ => false
    })
  }

  private def shouldExploreRowLevelFilter(
      creationSide: JoinInput,
      applicationSide: JoinInput): Boolean = {
    if (creationSide.ancestorJoins.last.hint.madeUpForDynamicPruning) return false

    val lcaIndex = leastCommonAncestorIndex(creationSide, applicationSide)
    // Only explore when the lca join is not the direct parent join of the creation side.
    val shouldExplore = lcaIndex < creationSide.ancestorJoins.size - 1

    // Unlike dynamic pruning, which checks the creation side's path, this checks the application
    // side's path below the lca.
    shouldExplore && hasShuffledJoinOnPath(applicationSide, lcaIndex)
  }

  private def toConjunctiveCondition(conditions: Seq[Expression]): Expression = {
    require(conditions.nonEmpty)
    conditions.reduce(And)
  }

  /**
   * Walks the ancestor joins of the input from the bottom up through broadcastable joins and
   * checks whether one of them already has a condition sharing references with the join key.
   */
  private def hasSimilarPreShuffleJoinFilter(input: JoinInput, joinKey: Expression): Boolean = {
    val joinPath = input.ancestorJoins
    var index = joinPath.size - 1
    // The walk goes bottom-up and stops at the first join that cannot be broadcast, because
    // conditions above a shuffle do not count.
    while (index >= 0) {
      val join = joinPath(index)
      if (!canPlanAsBroadcastHashJoin(join, conf)) {
        return false
      } else if (hasSharedReferences(join.condition, joinKey)) {
        return true
      }
      index -= 1
    }
    false
  }

  /**
   * A wrapper for [[Join]] to indicate that the join is visited in this rule.
   */
  private object ProcessedJoin {
    def apply(join: Join): ProcessedJoin = ProcessedJoin(
      join.left, join.right, join.joinType, join.condition, join.hint)
  }

  private case class ProcessedJoin(
      left: LogicalPlan,
      right: LogicalPlan,
      joinType: JoinType,
      condition: Option[Expression],
      joinHint: JoinHint) extends LogicalPlan with BinaryNode {

    override def output: Seq[Attribute] = joinType match {
      case LeftSemi => left.output
      case _ => left.output ++ right.output
    }

    override protected def withNewChildrenInternal(
        newLeft: LogicalPlan, newRight: LogicalPlan): ProcessedJoin =
      copy(left = newLeft, right = newRight)

    /** Convert back to non-ProcessedJoin. */
    def toJoin: Join = Join(left, right, joinType, condition, joinHint)
  }
}
