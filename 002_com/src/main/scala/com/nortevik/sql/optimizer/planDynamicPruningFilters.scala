/*
 * Rewrites dynamic pruning subqueries in a physical plan into executable filters. `apply` first
 * walks the plan, or `rootPlan` when one is given, and records per filter id the broadcast node of
 * matching broadcast hash joins and the logical build side of joins. It then replaces each
 * `DynamicPruningSubquery` in one of three ways: a subquery over the reused broadcast, a subquery
 * computing the distinct build keys, or a true literal that disables pruning. Subclasses decide
 * how broadcasts are found, how their key plans are built and how logical subqueries are planned.
 * `PlanDynamicPruningFilters` implements these for Spark and Photon nodes and reapplies itself to
 * each broadcast plan it creates, while `PhysicalJoin` unpacks the supported join nodes.
 */
package com.nortevik.sql.optimizer

import com.nortevik.photon.{PhotonBroadcastExchangeExec, PhotonBroadcastHashJoinExec, PhotonBroadcastNestedLoopJoinExec, PhotonGroupingAggExec, PhotonProjectExec, PhotonResultStageExec, PhotonShuffleExchangeExec, PhotonShuffleExchangeSourceExec, PhotonShuffledHashJoinExec, PhotonSubqueryBroadcastExec, PhotonizedNode}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.expressions.DynamicPruningSubquery

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, DynamicPruningExpression, Expression, Literal, NamedExpression}
import org.apache.spark.sql.catalyst.optimizer.{BuildLeft, BuildRight}
import org.apache.spark.sql.catalyst.planning.ExtractEquiJoinKeys
import org.apache.spark.sql.catalyst.plans.JoinType
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, Join, Limit, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern.DYNAMIC_PRUNING_SUBQUERY
import org.apache.spark.sql.execution.{BaseSubqueryExec, CollectLimitExec, ColumnarToRowExec, InSubqueryExecEdge, ProjectExec, QueryExecution, SparkPlan, SubqueryBroadcastExecEdge, SubqueryBroadcastLike, SubqueryExec}
import org.apache.spark.sql.execution.adaptive.{AdaptiveSparkPlanExec, AdaptiveSparkPlanHelper, BroadcastQueryStageExec}
import org.apache.spark.sql.execution.aggregate.HashAggregateExec
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.execution.exchange.EXECUTOR_BROADCAST
import org.apache.spark.sql.execution.joins._
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._

/**
 * This planner rule aims at rewriting dynamic pruning predicates in order to reuse the
 * results of broadcast. For joins that are not planned as broadcast hash joins we keep
 * the fallback mechanism with subquery duplicates.
 */
abstract class PlanDynamicPruningFiltersBase(
    rootPlan: Option[SparkPlan],
    useBuildPlanFromPruningExpression: Boolean)
  extends Rule[SparkPlan] with AdaptiveSparkPlanHelper {

  /**
   * Returns the node of a build side whose output can be reused for pruning; None means no
   * broadcast entry is recorded for that filter id.
   */
  protected def extractBroadcastFromBuildPlan(buildPlan: SparkPlan): Option[SparkPlan]

  /**
   * Builds the plan that yields pruning values for `buildKey` from the reused broadcast; None
   * turns the filter into a true literal.
   */
  protected def createBroadcastPlan(broadcast: SparkPlan, buildKey: Expression
  ): Option[SparkPlan]

  /**
   * Plans the logical distinct-key query used when no broadcast can be reused.
   */
  protected def createSubqueryPlan(plan: LogicalPlan): SparkPlan

  // One row beyond the threshold, unless the threshold is unbounded.
  protected val bypassLimit: Option[Int] = {
    val value =
      conf.getConf(DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_BYPASS_DYNAMIC_PRUNING_THRESHOLD)
    // A threshold of 1000 gives Some(1001); at Int.MaxValue there is no limit, and adding one
    // would overflow.
    if (value == Int.MaxValue) None else Some(value + 1)
  }

  /**
   * Records in `buildQueryMap` each side of the join `logical` that carries a dynamic
   * pruning filter id, together with the join keys of that side.
   */
  private def addToBuildQueryMap(
      logical: Option[LogicalPlan],
      buildQueryMap: collection.mutable.HashMap[Long, (LogicalPlan, Seq[Expression])]): Unit = {
    // The link must be a Join, since the cast throws otherwise; a Join without equi-join keys
    // records nothing.
    logical.map(_.asInstanceOf[Join]).foreach {
      case ExtractEquiJoinKeys(_, leftKeys, rightKeys, _, _, left, right, hint) =>
        // Each side whose hint carries a filter id is recorded, and a later put for the same id
        // replaces the earlier entry.
        hint.leftHint.flatMap(_.dynamicPruningFilterId).foreach { filterId =>
          buildQueryMap.put(filterId, (left, leftKeys))
        }
        hint.rightHint.flatMap(_.dynamicPruningFilterId).foreach { filterId =>
          buildQueryMap.put(filterId, (right, rightKeys))
        }
      case _ =>
    }
  }

  override def apply(plan: SparkPlan): SparkPlan = {
    // Filter id to the broadcast node and the join keys of the build side it came from.
    val broadcastMap = collection.mutable.HashMap.empty[Long, (SparkPlan, Seq[Expression])]
    val buildQueryMap = collection.mutable.HashMap.empty[Long, (LogicalPlan, Seq[Expression])]
    // Scanning `rootPlan` when it is set lets joins outside the plan being rewritten supply
    // broadcasts and build queries.
    foreach(rootPlan.getOrElse(plan)) {
      case BroadcastHashJoinLike(bhj, BuildLeft, false) =>
        // The filter id is taken from the hint on the build side of the logical join, and the
        // recorded keys are that side's keys.
        bhj.logicalLink.flatMap(_.asInstanceOf[Join].hint.leftHint.flatMap(_.dynamicPruningFilterId)
        ).foreach { filterId =>
          extractBroadcastFromBuildPlan(bhj.left) match {
            case Some(broadcastPlan) => broadcastMap.put(filterId, (broadcastPlan, bhj.leftKeys))
            case None =>
          }
        }
        // The build query is recorded as well, for filters that cannot reuse the broadcast.
        addToBuildQueryMap(bhj.logicalLink, buildQueryMap)
      case BroadcastHashJoinLike(bhj, BuildRight, false) =>
        bhj.logicalLink.flatMap(_.asInstanceOf[Join].hint.rightHint.flatMap(_.dynamicPruningFilterId)
        ).foreach { filterId =>
          extractBroadcastFromBuildPlan(bhj.right) match {
            case Some(broadcastPlan) => broadcastMap.put(filterId, (broadcastPlan, bhj.rightKeys))
            case None =>
          }
        }
        addToBuildQueryMap(bhj.logicalLink, buildQueryMap)
      // Other joins supply only build queries, and only when those are not taken from the pruning
      // expression itself.
      case PhysicalJoin(_, _, _, _, logical) if !useBuildPlanFromPruningExpression =>
        addToBuildQueryMap(logical, buildQueryMap)
      case _ =>
    }

    // Broadcast reuse needs exchange reuse and, with executor-side broadcast on, its own dynamic
    // pruning reuse setting.
    val reuseBroadcast =
      conf.exchangeReuseEnabled &&
        (!conf.getConf(DatabricksSQLConf.EXECUTOR_SIDE_BROADCAST) ||
          conf.getConf(DatabricksSQLConf.EXECUTOR_SIDE_BROADCAST_DP_REUSE))
    // Only expressions containing a dynamic pruning subquery are visited, and each match is
    // replaced bottom-up.
    plan.transformAllExpressionsUpWithPruning(_.containsPattern(DYNAMIC_PRUNING_SUBQUERY)) {
      case DynamicPruningSubquery(
          value, buildPlan, buildKeys, broadcastKeyIndex, onlyInBroadcast, filterId, _, _, _, _)
          // With no build plan in the expression there is nothing to evaluate, so pruning is
          // turned off.
          if buildPlan.isEmpty && useBuildPlanFromPruningExpression =>
        DynamicPruningExpression(Literal.TrueLiteral)

      case DynamicPruningSubquery(
          value, buildPlan, buildKeys, broadcastKeyIndex,
          onlyInBroadcast, filterId, exprId, _, _, sharedKeyIndexes) =>
        val broadcastWithKeys = broadcastMap.get(filterId)
        // `buildKeys` must be non-empty because it is indexed by `broadcastKeyIndex` below.
        if (reuseBroadcast && broadcastWithKeys.isDefined && buildKeys.nonEmpty) {
          val (broadcast, keys) = broadcastWithKeys.get
          val name = s"dynamicpruning#${exprId.id}"
          val broadcastPlan = createBroadcastPlan(broadcast, buildKeys(broadcastKeyIndex))
          broadcastPlan.fold(
            DynamicPruningExpression(Literal.TrueLiteral)) { exchange =>
            // Photon broadcasts, whether direct or inside a query stage, keep the join keys and
            // key index. Key-extraction plans and adaptive plans already output only the key, so
            // they use index 0 and their own output.
            val broadcastValues: SubqueryBroadcastLike = exchange match {
              case b: PhotonBroadcastExchangeExec =>
                PhotonSubqueryBroadcastExec(name, broadcastKeyIndex, keys, b)
              case s: BroadcastQueryStageExec
                  if s.broadcast.isInstanceOf[PhotonBroadcastExchangeExec] =>
                PhotonSubqueryBroadcastExec(name, broadcastKeyIndex, keys, s)
              case ColumnarToRowExec(_) =>
                PhotonSubqueryBroadcastExec(name, 0, exchange.output, exchange, true)
              case CollectLimitExec(_, ColumnarToRowExec(_), _) =>
                PhotonSubqueryBroadcastExec(name, 0, exchange.output, exchange, true)
              case a: AdaptiveSparkPlanExec
                  if a.inputPlan.isInstanceOf[PhotonGroupingAggExec] =>
                PhotonSubqueryBroadcastExec(name, 0, a.output, a, true)
              case a: AdaptiveSparkPlanExec =>
                SubqueryBroadcastExecEdge(name, 0, a.output, a, true)
              case b =>
                SubqueryBroadcastExecEdge(name, broadcastKeyIndex, keys, b)
            }
            // The field is shadowed, so the row cap applies only to executor broadcasts.
            val bypassLimit = if (broadcastValues.isExecutorBroadcast) this.bypassLimit else None
            DynamicPruningExpression(InSubqueryExecEdge(
              value, broadcastValues.asInstanceOf[BaseSubqueryExec], exprId,
              bypassLimit = bypassLimit))
          }
        } else if (onlyInBroadcast) {
          // Filters restricted to broadcast reuse are dropped rather than duplicating the build
          // query.
          DynamicPruningExpression(Literal.TrueLiteral)
        } else {
          // Apply an aggregate on the build query to compute the distinct pruning keys
          val buildQueryWithKeys = if (useBuildPlanFromPruningExpression) {
            // `buildPlan` is defined here because the first case catches the empty one whenever
            // this flag is set.
            buildPlan.get.logicalLink.map((_, buildKeys))
          } else {
            buildQueryMap.get(filterId)
          }

          buildQueryWithKeys match {
            case Some((buildQuery, buildKeys)) =>
              // Example: shared indexes Seq(2, 0) with key index 0 give sharedIndex 1, keys
              // aliasing buildKeys(2) and buildKeys(0), and broadcast index Some(1). The assertion
              // requires the key index to be among the shared ones.
              val (keys, index) = if (sharedKeyIndexes.nonEmpty) {
                val sharedIndex = sharedKeyIndexes.indexOf(broadcastKeyIndex)
                assert(sharedIndex >= 0)
                (sharedKeyIndexes.map(buildKeys).map(k => Alias(k, k.toString)()), Some(sharedIndex))
              } else {
                // A single key uses no broadcast index.
                val buildKey = buildKeys(broadcastKeyIndex)
                (Seq(Alias(buildKey, buildKey.toString)()), None)
              }

              // Grouping by the keys with no aggregate functions yields each distinct key
              // combination once.
              val aggregate = Aggregate(keys, keys, buildQuery)
              // With a threshold, the distinct keys are capped at `bypassLimit` rows.
              val logicalPlan = bypassLimit
                .map(limit => PushLimitIntoAggregate(Limit(Literal(limit), aggregate)))
                .getOrElse(aggregate)
              val executedPlan = createSubqueryPlan(logicalPlan)
              // The subquery gets a fresh id for its name, while the filter keeps the original
              // `exprId`.
              val newExprId = NamedExpression.newExprId
              val sub =
                SubqueryExec(
                  name = s"subquery#${newExprId.id}",
                  child = executedPlan)

              DynamicPruningExpression(
                InSubqueryExecEdge(
                  value,
                  sub,
                  exprId,
                  broadcastIndex = index,
                  bypassLimit = bypassLimit))

            case None =>
              // Return `TrueLiteral` if no build query is found.
              DynamicPruningExpression(Literal.TrueLiteral)
          }
        }
    }
  }

  /**
   * Given a plan to extract keys from and an expression equivalent to the key,
   * creates a physical plan that extracts the distinct keys for executor broadcast.
   */
  protected def createKeyExtractionPlanForExecutorBroadcast(
      inputPlan: SparkPlan,
      buildKey: Expression,
      toPhoton: Boolean
  ): Option[SparkPlan] = {
    // A non-attribute key is first projected so the aggregate can group on a single output
    // attribute.
    val (resultAttribute, adaptedPlan) = buildKey match {
      // If the build key is already an attribute, no projection is needed.
      case attribute: Attribute => (attribute, inputPlan)
      case expression =>
        val named = expression match {
          case ne: NamedExpression => ne
          // Unnamed expressions are aliased as "dpp" so they have an attribute to group on.
          case expr => Alias(expr, "dpp")()
        }
        val project = ProjectExec(Seq(named), inputPlan)
        if (toPhoton) {
          PhotonProjectExec.tryCreate(project) match {
            case Some(photonProject) => (named.toAttribute, photonProject)
            // If Photon cannot take the projection, the whole method returns None.
            case None => return None
          }
        } else {
          (named.toAttribute, project)
        }
    }
    // Grouping with no aggregate functions yields each distinct key once.
    val hashAggregate = HashAggregateExec(None, false, None, Seq(resultAttribute),
      Nil, Nil, 0, Seq(resultAttribute), adaptedPlan)
    // Photon may also reject the aggregate, which likewise yields None.
    if (toPhoton) {
      PhotonGroupingAggExec.tryCreate(hashAggregate)
    } else {
      Some(hashAggregate)
    }
  }
}

/**
 * Plans dynamic pruning filters for physical plans that may contain Photon nodes.
 */
case class PlanDynamicPruningFilters(session: SparkSession)
  extends PlanDynamicPruningFiltersBase(None, false) {
  /**
   * Finds the first exchange, or adaptive broadcast stage, in the given build plan.
   */
  override protected def extractBroadcastFromBuildPlan(buildPlan: SparkPlan): Option[SparkPlan] = {
    // `find` returns the first match in a pre-order walk, so the exchange or stage closest to the
    // join wins.
    buildPlan.find {
      case _: Exchange | _: BroadcastQueryStageExec => true
      case _ => false
    }
  }

  override protected def createBroadcastPlan(broadcast: SparkPlan, buildKey: Expression
  ): Option[SparkPlan] = {
    broadcast match {
      case b: PhotonShuffleExchangeExec =>
        // A Photon shuffle exchange reaching here must be an executor broadcast, or the assertion
        // fails.
        assert(b.shuffleOrigin == EXECUTOR_BROADCAST)
        // The exchange's output is read through a source node, and its distinct keys are extracted
        // in Photon.
        createKeyExtractionPlanForExecutorBroadcast(
          PhotonShuffleExchangeSourceExec(b), buildKey, toPhoton = true
        ).map { keyExtractionPlan =>
          // The new plan is converted to rows and run through this rule again, so pruning
          // subqueries inside it are planned too.
          val basePlan =
            PlanDynamicPruningFilters(session)(
              ColumnarToRowExec(
                PhotonResultStageExec(
                  keyExtractionPlan.asInstanceOf[PhotonizedNode])))
          // This produces the `CollectLimitExec` over `ColumnarToRowExec` shape that `apply`
          // matches.
          bypassLimit.map(CollectLimitExec(_, basePlan)).getOrElse(basePlan)
        }

      // Other broadcasts are reused as they are, once their own pruning filters are planned.
      case _ => Some(PlanDynamicPruningFilters(session)(broadcast))
    }
  }

  override protected def createSubqueryPlan(plan: LogicalPlan): SparkPlan = {
    // Plans the logical query with the session's preparation rules.
    QueryExecution.prepareExecutedPlan(session, plan)
  }
}

/**
 * Extracts the children, join type, condition and logical link of supported physical
 * join nodes, including the Photon join nodes.
 */
object PhysicalJoin {
  private type ReturnType =
    (SparkPlan, SparkPlan, JoinType, Option[Expression], Option[LogicalPlan])
  def unapply(p: SparkPlan): Option[ReturnType] = p match {
    // Null-aware anti joins are left out, so they fall through to None.
    case b: BroadcastHashJoinExec if !b.isNullAwareAntiJoin =>
      Some((b.left, b.right, b.joinType, b.condition, b.logicalLink))
    case o: BroadcastNestedLoopJoinExec =>
      Some((o.left, o.right, o.joinType, o.condition, o.logicalLink))
    case o: ShuffledHashJoinExec =>
      Some((o.left, o.right, o.joinType, o.condition, o.logicalLink))
    case s: SortMergeJoinExec =>
      Some((s.left, s.right, s.joinType, s.condition, s.logicalLink))
    case p: PhotonBroadcastHashJoinExec =>
      Some((p.left, p.right, p.joinType, p.condition, p.logicalLink))
    case p: PhotonBroadcastNestedLoopJoinExec =>
      Some((p.left, p.right, p.joinType, p.condition, p.logicalLink))
    case p: PhotonShuffledHashJoinExec =>
      Some((p.left, p.right, p.joinType, p.condition, p.logicalLink))
    // Any other node, including non-join nodes, does not match.
    case _ => None
  }
}
