/*
 * Rewrites a query that ends in a small constant LIMIT over a partitioned file-based or Hive
 * catalog table. It runs the limited query at once against only a bounded set of listed
 * partitions, and if that returns exactly the requested number of rows, it replaces the plan with
 * an in-memory relation holding those rows. rewrite finds the limit shape, and
 * prefetchPartitionsWithinLimit walks down through filters, projects and simple aggregates,
 * collecting a filter and the topmost subtree under the limit. shouldOptimize and
 * shouldOptimizeAggregate decide whether to try, and recordOrRewrite either records a missed
 * opportunity or calls getOptimizedPlan. Every failure or shortfall returns None, which keeps the
 * original plan.
 */
package com.nortevik.sql.optimizer

import scala.util.control.NonFatal

import com.nortevik.spark.util.{DatabricksLogging, MetricDefinitions, OpType, TagDefinition}
import com.nortevik.spark.util.OpTypes._
import com.nortevik.spark.util.TagDefinitions._
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.statsEstimation.FilterEstimation
import com.nortevik.sql.util.JsonUtils

import org.apache.spark.SparkException
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge.SessionCatalogListPartitionsEdgeOps
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.LiteralEdge._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlanEdge.AggregateEdgeOps
import org.apache.spark.sql.catalyst.trees.TreePattern.{AGGREGATE, FILTER}
import org.apache.spark.sql.catalyst.{QueryPlanningTracker, TableIdentifier}
import org.apache.spark.sql.catalyst.QueryPlanningTrackerEdge._
import org.apache.spark.sql.catalyst.TableIdentifierEdge._
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.{DatasetEdge => Dataset}
import org.apache.spark.sql.internal.SQLConfEdge.SQLConfFeatureEdgeOps

/**
 * Only the name of an event type is sent, as the event-type tag, by recordLimitEvent; the
 * description is not sent.
 */
case class OptimizeLimitEventType(name: String, description: String)
/**
 * The opType and opTarget are passed to recordOperation; the description is not passed.
 */
case class OptimizeLimitOperation(opType: OpType, opTarget: String, description: String)

object OptimizeLimitOperations {
  val EAGER_EXECUTION = OptimizeLimitOperation(
    OP_TYPE_OPTIMIZE_LIMIT,
    "eagerExecution",
    "The operation for the partition-pruned eager execution")
}

object OptimizeLimitEvents {

  /**
   * Recorded by shouldOptimize whenever the limit is outside the valid range, so a limit of 0 or
   * below also produces this event, not only one above the configured maximum.
   */
  def SkippedLimitOverMax(maxLimitValue: Int)
    = Array("OptimizeLimit skipped", DatabricksSQLConf.Optimizer.OptimizeLimit.MAX_LIMIT.key,
      maxLimitValue.toString)

  /**
   * Used in two cases: when partition listing finds no more than the configured count, and when
   * the eager run returns fewer rows than requested.
   */
  def SkippedNotEnoughPartitions(partitionToFetchValue: Int)
  = Array("OptimizeLimit skipped",
    DatabricksSQLConf.Optimizer.OptimizeLimit.PARTITIONS_TO_FETCH.key,
    partitionToFetchValue.toString)

  def SkippedDisabled = Array("OptimizeLimit skipped",
    DatabricksSQLConf.Optimizer.OptimizeLimit.ENABLED.key)

  /**
   * The metric name under which each estimated filter selectivity is accumulated through
   * QueryPlanningTracker.incrementMetric.
   */
  def FilterSelectivityThresholdMetric = DatabricksSQLConf
    .Optimizer
    .OptimizeLimit
    .FILTER_SELECTIVITY_THRESHOLD
    .key

  /**
   * Recorded when a filter's selectivity is at or above the threshold, so the walk continues below
   * the filter.
   */
  def FilterSelectivityThresholdMet(thresholdValue : Double) =
    Array(DatabricksSQLConf.Optimizer.OptimizeLimit.FILTER_SELECTIVITY_THRESHOLD.key,
      s"threshold (${thresholdValue}) met")

  /**
   * Recorded when a filter's selectivity is below the threshold, which ends the attempt for that
   * limit.
   */
  def FilterSelectivityThresholdNotMet(thresholdValue : Double) =
    Array(DatabricksSQLConf.Optimizer.OptimizeLimit.FILTER_SELECTIVITY_THRESHOLD.key,
      s"threshold (${thresholdValue}) not met")

  val SKIPPING = OptimizeLimitEventType(
    "skipping",
    "Skipping the optimization and revert back to the original " +
      "LogicalPlan to prevent regressions")
  val EAGER_EXECUTION_RESULT = OptimizeLimitEventType(
    "eagerExecutionResult",
    "Contains the resulting number of rows fetched from the eager execution")
  val MISSED_OPPORTUNITY_DISABLED = OptimizeLimitEventType(
    "missedOpportunity.disabled",
    "A missed opportunity for when we could have optimized but the optimization was disabled")
}

/**
 * Matches a GlobalLimit sitting directly on a LocalLimit, both with integer literals, and returns
 * the global limit expression and the LocalLimit's child. For example, GlobalLimit 10 over
 * LocalLimit 20 yields (10, child), while GlobalLimit 20 over LocalLimit 10 trips the assertion.
 */
private object GlobalLimitWithGreaterLocalLimit {
  def unapply(p: GlobalLimit): Option[(Expression, LogicalPlan)] = p match {
    case GlobalLimit(le1 @ IntegerLiteral(globalLimit),
      LocalLimit(IntegerLiteral(localLimit), child)) =>
      assert(globalLimit <= localLimit,
        "LocalLimit should have a limit value that is larger than or equal" +
          " to that of GlobalLimit")
      Some((le1, child))
    case _ => None
  }
}

/**
 * Uses sessionCatalog only to list the table's partitions when building the pruning filter.
 */
case class OptimizeLimit(sessionCatalog: SessionCatalog)
  extends DatabricksEdgeRule[LogicalPlan]
    with DatabricksLogging {
  import DatabricksSQLConf.Optimizer.OptimizeLimit._

  /**
   * This switch decides whether recordOrRewrite executes anything. The plan patterns are still
   * matched when it is off, so that missed opportunities can be recorded.
   */
  override def isEnabled: Boolean = {
    conf.getConf(ENABLED)
  }

  /**
   * A snapshot of the Query independent sql confs used when considering whether to optimize a
   * query with LIMIT.
   * @return a Map from the name of the conf to its value.
   */
  private def sqlConf: Map[String, Any] = Map(
    ENABLED.key -> isEnabled,
    MAX_LIMIT.key -> conf.getConf(MAX_LIMIT),
    PARTITIONS_TO_FETCH.key -> conf.getConf(PARTITIONS_TO_FETCH),
    SUPPORT_FILTER.key -> conf.getConf(SUPPORT_FILTER),
    FILTER_SELECTIVITY_THRESHOLD.key -> conf.getConf(FILTER_SELECTIVITY_THRESHOLD),
    SUPPORT_SUBQUERY.key -> conf.getConf(SUPPORT_SUBQUERY),
    SUPPORT_TRANSFORM.key -> conf.getConf(SUPPORT_TRANSFORM),
    SUPPORT_AGGREGATE.key -> conf.getConf(SUPPORT_AGGREGATE),
    SHOULD_RECORD_MISSED_OPPORTUNITY_WHEN_DISABLED.key ->
      conf.getConf(SHOULD_RECORD_MISSED_OPPORTUNITY_WHEN_DISABLED))

  /**
   * baseTags is merged last, so the event type and the configuration snapshot override any entries
   * with the same keys in tags.
   */
  private def recordLimitEvent(eventType: String, tags: Map[TagDefinition, String]): Unit = {
    val baseTags = Map(
      TAG_EVENT_TYPE -> eventType,
      TAG_OPT_LIMIT_SQL_CONF -> JsonUtils.toJson(sqlConf)
    )
    recordEvent(MetricDefinitions.EVENT_OPTIMIZE_LIMIT, tags ++ baseTags)
  }

  /**
   * f is taken by name, so it is evaluated inside recordOperation; the caller's tags get the
   * configuration snapshot added.
   */
  private def recordLimitOperation[S](
      operation: OptimizeLimitOperation, tags: Map[TagDefinition, String])(f: => S): S = {
    recordOperation(
      operation.opType,
      operation.opTarget,
      tags + (TAG_OPT_LIMIT_SQL_CONF -> JsonUtils.toJson(sqlConf))) {
      f
    }
  }

  /**
   * Generate the partition filters out of the [[CatalogTablePartition]]s.
   *
   * TODO: Maybe consider some clean up on the generated
   * [[Expression]] to covert partial equality/inequality comparisons into "IN"/"ISNOT"
   */
  private def getPartitionFilters(
      identifier: TableIdentifier,
      attrs: AttributeMap[Attribute]): Expression = {
    // Lists at most partitionsToFetch + 1 partitions and builds a filter only when more than
    // partitionsToFetch exist, using the first partitionsToFetch. For example, with 3: four listed
    // gives a filter over three, and three listed records the event and throws; getOptimizedPlan
    // turns that exception into a skip.
    val partitionsToFetch = conf.getConf(PARTITIONS_TO_FETCH)
    // Limit the query response to PARTITIONS_TO_FETCH. The (partitionsToFetch +1) below is used
    // to check if the number of partitions have exceeded the allowed limit.
    val partitions = sessionCatalog.listPartitions(identifier, None, partitionsToFetch + 1)
    if (partitions.length > partitionsToFetch) {
      val partitionSpecs = partitions.take(partitionsToFetch).map(partition => partition.spec)
      // pruning with attributeMap of partition columns
      createFilterExpressionForAllPartitions(partitionSpecs, attrs)
    } else {
      QueryPlanningTracker.recordEvent(OptimizeLimitEvents.SkippedNotEnoughPartitions(
        conf.getConf(PARTITIONS_TO_FETCH)))
      throw new SparkException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0138",
        messageParameters = Map(
          "partitionsLength" -> partitions.length.toString,
          "partitionsToFetch" -> partitionsToFetch.toString),
        cause = null)
    }
  }

  /** Converts a partition column spec into an equality predicate on the matching attribute. */
  private def convertPartitionColumnSpecToExpr(
      partColSpec: (String, String), attributeMap: Map[String, Attribute]): EqualTo = {
    // The spec key is looked up by exact name in attributeMap, and a missing key throws. The
    // string value is parsed into the attribute's type, and a value that parses to null is
    // rejected with an exception instead of becoming an equality.
    val (key, value) = partColSpec
    val attribute = attributeMap.getOrElse(key,
      throw new SparkException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0191",
        messageParameters = Map("key" -> s"$key"),
        cause = null))
    val literal = Literal.fromString(value, attribute.dataType)
    // This handles the case when the partition is a null value.
    if (literal.value == null) {
      throw new SparkException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0133",
        messageParameters = Map("dataType" -> s"${literal.dataType}"),
        cause = null)
    } else EqualTo(attribute, literal)
  }

  /**
   * Builds a disjunction over all partitions, each being the conjunction of the equalities on
   * its partition columns.
   */
  def createFilterExpressionForAllPartitions(
      tablePartitionSpec: Seq[CatalogTypes.TablePartitionSpec],
      attrs: AttributeMap[Attribute]): Expression = {
    // Indexes the attributes by name; if two attributes share a name, the later one wins.
    val attributeMap: Map[String, Attribute] =
      attrs.map(attr => attr._2.name -> attr._2)(collection.breakOut)
    // An empty attribute map, an empty spec list, or a spec with no columns fails with
    // IllegalArgumentException before the reduce calls, which would otherwise fail on an empty
    // sequence.
    require(attributeMap.nonEmpty, "The attributeMap should not be empty.")
    require(tablePartitionSpec.nonEmpty, "The tablePartitionSpec should not be empty.")
    // For example, specs {p=1,q=a} and {p=2,q=b} become (p = 1 AND q = 'a') OR (p = 2 AND q =
    // 'b'), typed by each attribute.
    tablePartitionSpec.map { spec =>
      val tablePartition = spec.toSeq
      require(tablePartition.nonEmpty, "The tablePartition should not be empty.")
      tablePartition
        .map(convertPartitionColumnSpecToExpr(_, attributeMap))
        .reduce(And)
    }.reduce(Or)
  }

  /**
   * The conditions to perform the optimize limit including:
   *  - Choose the compatible table which is partitioned
   *  - The query contains limit with LIMIT_NUM which is a non-zero limit lower equal to
   *    the MAX_LIMIT
   */
  def shouldOptimize(
      partitionCols: Seq[String],
      limit: Int,
      filterExpr: Option[Expression]): Boolean = {
    // The valid range is 1 to MAX_LIMIT inclusive. The skip event below is recorded whenever the
    // limit falls outside it, even if other checks also fail.
    val isValidLimit = limit > 0 && limit <= conf.getConf(MAX_LIMIT)
    // A filter is rejected if any attribute it references matches a partition column name,
    // compared case-insensitively; for example, a filter on p over a table partitioned by P is not
    // optimized. No filter passes this check.
    val isValidFilter = filterExpr.isEmpty || !filterExpr.get.exists {
      case a: AttributeReference => partitionCols.exists(i => i.equalsIgnoreCase(a.name))
      case _ => false
    }
    if (!isValidLimit) {
      QueryPlanningTracker
        .recordEvent(OptimizeLimitEvents.SkippedLimitOverMax(conf.getConf(MAX_LIMIT)))
    }
    // Unpartitioned tables never qualify.
    partitionCols.nonEmpty && isValidLimit && isValidFilter
  }

  def shouldOptimizeAggregate(
    groupingExprs: Seq[Expression],
    hasNoAggregateFunctions: Boolean,
    limit: Int,
    partitionCols: Seq[String],
    colStats: AttributeMap[ColumnStat]): Boolean = {

    // True when some grouping expression contains a non-partition column with column statistics
    // whose distinct count is at least the limit. For example, with limit 100, grouping on c with
    // distinct count 250 passes and 50 fails. A missing distinct count counts as 1, so only limit
    // 1 passes then.
    val hasEnoughNDV = groupingExprs.exists { i =>
      i.exists {
        case col: AttributeReference =>
          // check if NDV of col is >= limit and isn't a partition col by any chance
          !partitionCols.exists(i => i.equalsIgnoreCase(col.name)) &&
            colStats.contains(col) && colStats(col).distinctCount.getOrElse(BigInt(1)) >= limit
        case _ => false
      }
    }
    // Grouping without aggregate functions is also required, meaning the aggregate only removes
    // duplicate rows.
    hasNoAggregateFunctions && hasEnoughNDV
  }

  /**
   * The entry point to perform the partition pruned execution
   */
  private def getOptimizedPlan(
      identifier: TableIdentifier,
      limit: Int,
      filterExpr: Option[Expression],
      subtreeToOptimize: Option[LogicalPlan],
      relation: LeafNode): Option[LogicalPlan] = {
    try {
      // An identity map over the relation's output, so getPartitionFilters can find partition
      // columns by name.
      val attributeMap: AttributeMap[Attribute] = AttributeMap(relation.output.map(o =>
        (o, o)))
      val partitionFilter = getPartitionFilters(
        identifier,
        attributeMap)
      // The get relies on recordOrRewrite's require. transformUp puts the partition filter
      // directly above the relation that matches both by fastEquals and by identifier, and leaves
      // the operators above it as they were.
      val partitionPrunedSubtreeToOptimize = subtreeToOptimize.get.transformUp {
        case p @ TableRelation(r, t) if r.fastEquals(relation) &&
          t.identifier.sameIdentifier(identifier) =>
          // Partition Prune the original Relation
          Filter(partitionFilter, child = p)
      }
      // The original limit is applied again over the pruned subtree; executeCollect then runs it
      // immediately, inside the recorded operation.
      val newPlan = Limit(Literal(limit), partitionPrunedSubtreeToOptimize)
      val rows = recordLimitOperation(
        OptimizeLimitOperations.EAGER_EXECUTION,
        Map(
          TAG_OPT_LIMIT_ROWS_REQUESTED -> limit.toString,
          TAG_OPT_LIMIT_PARTITION_PRUNING_FILTER -> partitionFilter.toString,
          TAG_OPT_LIMIT_HAS_FILTER -> filterExpr.isDefined.toString)
      )(Dataset.ofRows(SparkSession.active, newPlan).queryExecution.executedPlan.executeCollect()
      )

      recordLimitEvent(OptimizeLimitEvents.EAGER_EXECUTION_RESULT.name,
        Map(
          TAG_OPT_LIMIT_ROWS_REQUESTED -> limit.toString,
          TAG_OPT_LIMIT_PARTITION_PRUNING_FILTER -> partitionFilter.toString,
          TAG_OPT_LIMIT_HAS_FILTER -> filterExpr.isDefined.toString,
          TAG_OPT_LIMIT_ROWS_FETCHED -> rows.length.toString))

      // The Limit means no more than limit rows come back. Only an exact match replaces the plan,
      // with a LocalRelation that keeps newPlan's output attributes; fewer rows leaves the
      // original plan in place.
      if (rows.length == limit) {
        // Record which of the supported features took effect in the optimized plan.
        if (subtreeToOptimize.exists(_.containsPattern(FILTER))) {
          conf.recordEffectiveFeature(SUPPORT_FILTER)
        }
        if (subtreeToOptimize.exists(_.containsPattern(AGGREGATE))) {
          conf.recordEffectiveFeature(SUPPORT_AGGREGATE)
        }
        Some(LocalRelation(newPlan.output, rows))
      } else {
        QueryPlanningTracker.recordEvent(
          OptimizeLimitEvents.SkippedNotEnoughPartitions(conf.getConf(PARTITIONS_TO_FETCH)))
        log.info(s"Reverting to original plan. We were only able to find ${rows.length}" +
          s"/$limit rows" +
          s"for:\n${newPlan.toString}")
        None
      }
    } catch {
      // Covers the exceptions thrown above for too few partitions, unknown partition keys and null
      // partition values; the message is recorded with a skipping event.
      case e: SparkException =>
        recordLimitEvent(OptimizeLimitEvents.SKIPPING.name,
          Map(
            TAG_ERROR -> e.getMessage,
            TAG_OPT_LIMIT_ROWS_REQUESTED -> limit.toString,
            TAG_OPT_LIMIT_HAS_FILTER -> filterExpr.isDefined.toString))
        None
      // Other non-fatal errors record no event; fatal errors still propagate.
      case NonFatal(_) =>
        // Any other non-fatal error also falls back to the original plan.
        None
    }
  }

  private def recordOrRewrite(
      identifier: TableIdentifier,
      limit: Int,
      filterExpr: Option[Expression],
      subtreeToOptimize: Option[LogicalPlan],
      relation: LeafNode): Option[LogicalPlan] = {
    if (isEnabled) {
      // getOptimizedPlan calls get on this value, so an empty subtree fails here with a clear
      // message.
      require(subtreeToOptimize.nonEmpty, "The subtreeToOptimize should not be empty.")
      getOptimizedPlan(identifier, limit, filterExpr, subtreeToOptimize, relation)
    } else {
      // record a missed opportunity event
      if (conf.getConf(SHOULD_RECORD_MISSED_OPPORTUNITY_WHEN_DISABLED)) {
        recordLimitEvent(OptimizeLimitEvents.MISSED_OPPORTUNITY_DISABLED.name,
          Map(
            TAG_OPT_LIMIT_ROWS_REQUESTED -> limit.toString,
            TAG_OPT_LIMIT_HAS_FILTER -> filterExpr.isDefined.toString))
      }
      // Recorded whenever the rule is disabled, whether or not the missed-opportunity event is
      // enabled.
      QueryPlanningTracker.recordEvent(OptimizeLimitEvents.SkippedDisabled)
      None
    }
  }

  /**
   * Pattern to match for partitionable catalog tables backed by files or Hive.
   */
  object TableRelation {
    /**
     * A file-based relation matches only when it carries a catalog table; a Hive relation always
     * matches, with its table metadata.
     */
    def unapply(plan: LogicalPlan): Option[(LeafNode, CatalogTable)] = plan match {
      case l @ LogicalRelation(_: HadoopFsRelation, _, Some(c), _) =>
        Some(l -> c)
      case h: HiveTableRelation => Some(h -> h.tableMeta)
      case _ => None
    }
  }

  /**
   * The order of the cases matters. A Subquery is unwrapped only when subquery support is on. If
   * filter or aggregate support is off, a plan containing that operator anywhere is returned
   * unchanged. With transform support on, every matching limit in the tree is tried; without it,
   * only a root GlobalLimit over a LocalLimit is tried.
   */
  override def rewrite(plan: LogicalPlan): LogicalPlan = {
    plan match {
      case Subquery(child, correlated) if conf.getConf(SUPPORT_SUBQUERY) =>
        Subquery(rewrite(child), correlated)
      case _ if !conf.getConf(SUPPORT_FILTER) && plan.containsPattern(FILTER) => plan
      case _ if !conf.getConf(SUPPORT_AGGREGATE) && plan.containsPattern(AGGREGATE) => plan
      case _ if conf.getConf(SUPPORT_TRANSFORM) =>
        plan.transform {
          // This case comes before the LocalLimit case so the pair is handled as one. If it is not
          // rewritten, the top-down transform continues into the LocalLimit, which the next case
          // tries again with its own limit.
          case l @ GlobalLimitWithGreaterLocalLimit(IntegerLiteral(limit), child) =>
            prefetchPartitionsWithinLimit(child, limit).getOrElse(l)
          case l @ LocalLimit(IntegerLiteral(limit), child) =>
            prefetchPartitionsWithinLimit(child, limit).getOrElse(l)
        }
      // Without transform support, the global limit value is used and the LocalLimit's value is
      // ignored.
      case GlobalLimit(IntegerLiteral(limit), LocalLimit(_, child)) =>
        prefetchPartitionsWithinLimit(child, limit).getOrElse(plan)
      case _ => plan
    }
  }

  /**
   * Extract LogicalPlan's that match the schema of
   * [[org.apache.spark.sql.catalyst.plans.logical.Limit]] and search through the LogicalPlan
   * whether we could possibly perform [[OptimizeLimit]].
   */
  private def prefetchPartitionsWithinLimit(
      plan: LogicalPlan,
      limit: Int,
      filterExpr: Option[Expression] = None,
      subtreeToOptimize: Option[LogicalPlan] = None): Option[LogicalPlan] = {
    // Recurses down one operator at a time. filterExpr conjoins the conditions of the filters
    // passed so far, and subtreeToOptimize keeps the first operator reached below the limit, which
    // is the part that gets pruned and executed.
    plan match {
      // The first opportunity, we reach the underlying (partitioned) table
      case TableRelation(l, t) if shouldOptimize(t.partitionColumnNames, limit, filterExpr) =>
        recordOrRewrite(t.identifier, limit, filterExpr, subtreeToOptimize.orElse(Some(plan)), l)

      // There is a filter above the table, keep trying to optimize
      case f: Filter if f.condition.deterministic && !SubqueryExpression.hasSubquery(f.condition) =>

        // Use FilterEstimation to calculate selectivity of the filter expression
        val cond = f.condition
        // The estimate may be None, which counts as 1.0 and always meets the threshold. For
        // example, with threshold 0.5, a selectivity of 0.8 continues down and 0.2 returns None.
        val filterSelectivity = FilterEstimation(f).calculateFilterSelectivity(cond)
        filterSelectivity.foreach(fs =>
          QueryPlanningTracker.incrementMetric(
            OptimizeLimitEvents.FilterSelectivityThresholdMetric, fs))

        // Preemptively short-circuit if filterSelectivity is below the threshold
        val filterSelectivityThreshold = conf.getConf(FILTER_SELECTIVITY_THRESHOLD)
        if (filterSelectivity.getOrElse(1.0) >= filterSelectivityThreshold) {
          QueryPlanningTracker.recordEvent(
            OptimizeLimitEvents.FilterSelectivityThresholdMet(filterSelectivityThreshold))
          // The outer condition stays on the left, so filters x > 1 above y < 2 accumulate as
          // And(x > 1, y < 2).
          prefetchPartitionsWithinLimit(
            f.child,
            limit,
            filterExpr.map(And(_, cond)).orElse(Some(cond)),
            subtreeToOptimize.orElse(Some(f)))
        } else {
          QueryPlanningTracker.recordEvent(
            OptimizeLimitEvents.FilterSelectivityThresholdNotMet(filterSelectivityThreshold))
          None
        }

      // Only a filter already collected from above is passed through the projection's aliases; the
      // subtree is still kept as the outermost operator.
      case p: Project =>
        prefetchPartitionsWithinLimit(
          p.child,
          limit,
          filterExpr.map(
            CollapseUtil.substituteReferences(_, CollapseUtil.collectAliases(p.projectList))),
          subtreeToOptimize.orElse(Some(p))
        )
      // An aggregate qualifies only directly over a table, or over a Project over a table, with
      // grouping expressions passed through that project's aliases and statistics taken from the
      // table-level child. Any other child, and any operator not handled above, returns None.
      case a: Aggregate =>
       a.child match {
         case TableRelation(l, t)
           if shouldOptimize(t.partitionColumnNames, limit, filterExpr) &&
             shouldOptimizeAggregate(
               a.groupingExpressions,
               a.hasNoAggregateFunctions,
               limit,
               t.partitionColumnNames,
               a.child.stats.attributeStats
             ) =>
           recordOrRewrite(
             t.identifier, limit, filterExpr, subtreeToOptimize.orElse(Some(a)), l)
         case p2: Project =>
           p2.child match {
             case TableRelation(l, t)
               if shouldOptimize(t.partitionColumnNames, limit, filterExpr) &&
                 shouldOptimizeAggregate(
                   a.groupingExpressions.map(
                     CollapseUtil.substituteReferences(_,
                       CollapseUtil.collectAliases(p2.projectList))),
                   a.hasNoAggregateFunctions,
                   limit,
                   t.partitionColumnNames,
                   p2.child.stats.attributeStats
                 ) =>
               recordOrRewrite(
                 t.identifier, limit, filterExpr, subtreeToOptimize.orElse(Some(a)), l)
             case _ => None
           }
         case _ => None
       }
      // Other operators or relations, we just stop the push down (leave it as None)
      case _ => None
    }
  }
}
