package com.nortevik.sql.history

import com.nortevik.sql.ClusterLoadMonitor
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.{TableIdentifier}

import org.apache.spark.sql.catalyst.analysis._

/**
 * globalLimitSize is -1 when the plan has no literal global limit.
 */
private[history] case class ParsedPlanFeatures(
  numTableReferences: Int,
  numDistinctTableReferences: Int,
  numJoinOps: Int,
  numFilterOps: Int,
  numAggregateOps: Int,
  numSubQueryAliases: Int,
  numCteDefs: Int,
  numCteRefs: Int,
  globalLimitSize: Int,
  andExprCount: Int,
  stringRegexExprCount: Int,
  rangePredicateExprCount: Int
)

private[history] case class RuntimeFeatures(
  minTableShortQueryPercentage: Double,
  maxTableShortQueryPercentage: Double,
  minTableQueryCount: Long,
  maxTableQueryCount: Long,
  currentClusterLoad: Int)

/**
 * Given a SQL query's LogicalPlan, this object computes a set of features which describe the query.
 */
object QueryFeatureGenerator {
  /**
   * Gets an array of identifiers for each UnresolvedRelation within the given parsedPlan.
   * @param plan The parsedPlan from which we extract instances of UnresolvedRelation. Generally the query's parsedPlan.
   * @param cteIds The CTE table ids belonging to the parent node of the provided plan node.
   * @return An sequence of arrays, each element the UnresolvedRelation's identifier, which can either be
   *         a name (length 1), database.table (length 2), or catalog.database.table (length 3).
   */
  def collectUnresolvedRelationIdentifiers(plan: LogicalPlan, cteIds: Seq[String] = Nil): Seq[Seq[String]] = {
    val identifiersFromChildren = plan match {
      case unresolvedRelation: UnresolvedRelation =>
        // Doesn't include CTEs, e.g. WITH t AS ( ... ) SELECT * FROM t
        if (unresolvedRelation.multipartIdentifier.length == 1 && cteIds.contains(unresolvedRelation.multipartIdentifier.last)) {
          Seq()
        } else {
          Seq(unresolvedRelation.multipartIdentifier)
        }

      case unresolvedTableValuedFunction: UnresolvedTableValuedFunction =>
        Seq(unresolvedTableValuedFunction.name)

      case unresolvedWith: UnresolvedWith =>
        // Handle CTE trees
        val newCteIds = cteIds ++ unresolvedWith.cteRelations.map(_._1)
        // The body and every CTE definition see all names of this WITH, merged with an outer WITH's
        // names. Taking `_2.child` walks the definition's body below its
        // alias node.
        collectUnresolvedRelationIdentifiers(unresolvedWith.child, newCteIds) ++ unresolvedWith.cteRelations.flatMap(node => collectUnresolvedRelationIdentifiers(node._2.child, newCteIds))

      case e =>
        e.children.flatMap(c => collectUnresolvedRelationIdentifiers(c, cteIds))
    }
    // Subquery expressions are walked with the CTE names in scope, so a bare name inside them that
    // an enclosing WITH defines is not reported as a table.
    identifiersFromChildren ++ plan.subqueries.flatMap(c => collectUnresolvedRelationIdentifiers(c, cteIds))
  }

  /**
   * Gets an array of TableIdentifiers for each UnresolvedRelation within the given parsedPlan.
   * @param sparkSession The current spark session, used to fill in database and catalog information of the table
   *                     identifier, if not already present.
   * @param parsedPlan The query's parsedPlan from which we extract instances of UnresolvedRelation.
   * @return An sequence of table identifiers for each UnresolvedRelation within the parsedPlan.
   */
  def getTableIdsFromParsedPlan(sparkSession: SparkSession, parsedPlan: LogicalPlan): Seq[TableIdentifier] = {
    val currentNamespaceArray = sparkSession.sessionState.catalogManager.currentNamespace
    // A multi-part current namespace fails this assert with an AssertionError, so feature
    // generation only works when the session's namespace is a single database.
    assert(currentNamespaceArray.length == 1, currentNamespaceArray)
    val defaultDb = currentNamespaceArray.last
    val defaultCatalog = sparkSession.sessionState.analyzer.catalogManager.currentCatalog.name
    collectUnresolvedRelationIdentifiers(parsedPlan).flatMap { arr =>
      // Example: with current catalog `spark_catalog` and database `default`, `Seq("db1", "t")`
      // becomes `t` in `db1` under `spark_catalog`, and `Seq("t")` becomes `t` in `default`.
      // Table-valued function names pass through the same mapping.
      assert(1 <= arr.length && arr.length <= 3, arr)
      arr match {
        case Seq(catalogName, dbName, tblName) =>
          Some(TableIdentifier(tblName, database = Some(dbName), catalog = Some(catalogName)))
        case Seq(dbName, tblName) =>
          Some(TableIdentifier(tblName, database = Some(dbName), catalog = Some(defaultCatalog)))
        case Seq(tblName) =>
          Some(TableIdentifier(tblName, database = Some(defaultDb), catalog = Some(defaultCatalog)))
        case _ => None
      }
    }
  }

  /**
   * Generates features from the query's unresolved logical plan (`parsedPlan`).
   * @param parsedPlan the parsedPlan to be used to generate features.
   * @return case class of parsed plan features generated for the query.
   */
  def getParsedPlanFeatures(parsedPlan: LogicalPlan): ParsedPlanFeatures = {
    // Plan nodes are kept, not names, so the distinct count relies on node equality: `t` and
    // `default.t` count as two distinct references.
    var tableReferences = Seq[LogicalPlan]()
    var numJoinOps = 0
    var numFilterOps = 0
    var numAggregateOps = 0
    var numSubQueryAliases = 0
    var numCteDefs = 0
    var numCteRefs = 0
    // Stays -1 when no GlobalLimit has an integer literal. With several, the last one visited
    // wins, in the order node, children, then subqueries.
    var globalLimitSize = -1
    var stringRegexExprCount = 0
    var rangePredicateExprCount = 0
    var andExprCount = 0

    def recordNodeFeatures(node: LogicalPlan, cteIds: Seq[String]): Unit = node match {
      case unresolvedRelation: UnresolvedRelation =>
        // Doesn't count CTEs, e.g. WITH t AS ( ... ) SELECT * FROM t
        if (unresolvedRelation.multipartIdentifier.length == 1 && cteIds.contains(unresolvedRelation.multipartIdentifier.last)) {
          numCteRefs += 1
        } else {
          tableReferences = tableReferences :+ unresolvedRelation
        }
      case unresolvedRelation: UnresolvedTableValuedFunction =>
        tableReferences = tableReferences :+ unresolvedRelation
      case _: Join =>
        numJoinOps += 1
      case _: Filter =>
        numFilterOps += 1
      case _: Aggregate =>
        numAggregateOps += 1
      case _: SubqueryAlias =>
        numSubQueryAliases += 1
      case globalLimit: GlobalLimit =>
        globalLimit.limitExpr match {
          case IntegerLiteral(limit) => globalLimitSize = limit
          case _ =>
        }
      case _ =>
    }

    def recordExprFeatures(exp: Expression): Unit = exp match {
      case _: StringRegexExpression =>
        stringRegexExprCount += 1
      case _: And =>
        andExprCount += 1
      case _: LessThanOrEqual | _: LessThan | _: GreaterThanOrEqual | _: GreaterThan =>
        rangePredicateExprCount += 1
      case _ =>
    }

    def recordParsedPlanFeatures(plan: LogicalPlan, cteIds: Seq[String] = Nil) :Unit = {
      plan match {
        case unresolvedWith: UnresolvedWith =>
          // Handle CTE trees
          val newCteIds = cteIds ++ unresolvedWith.cteRelations.map(_._1)
          // Nested WITH clauses add their definitions to the same total.
          numCteDefs += unresolvedWith.cteRelations.length
          recordParsedPlanFeatures(unresolvedWith.child, newCteIds)
          // As in collectUnresolvedRelationIdentifiers, the definition's alias node is skipped, so
          // CTE definitions add nothing to numSubQueryAliases.
          unresolvedWith.cteRelations.foreach(node => recordParsedPlanFeatures(node._2.child, newCteIds))
        case _ =>
          recordNodeFeatures(plan, cteIds)
          // Used only to visit every expression of this node. Each expression is returned
          // unchanged and the result is discarded, so the plan is not modified. Subquery plans are
          // not reached here but at the end of this method.
          plan.transformExpressions {
            case e =>
              recordExprFeatures(e)
              e
          }
          plan.children.foreach(c => recordParsedPlanFeatures(c, cteIds))
      }
      // Runs for WITH nodes too, and subqueries see the CTE names in scope, matching
      // collectUnresolvedRelationIdentifiers.
      plan.subqueries.foreach(c => recordParsedPlanFeatures(c, cteIds))
    }

    recordParsedPlanFeatures(parsedPlan, cteIds = Nil)
    ParsedPlanFeatures(
      tableReferences.length,
      tableReferences.toSet.size,
      numJoinOps,
      numFilterOps,
      numAggregateOps,
      numSubQueryAliases,
      numCteDefs,
      numCteRefs,
      globalLimitSize,
      andExprCount,
      stringRegexExprCount,
      rangePredicateExprCount
    )
  }

  /**
   * Generates runtime state features from the query's parsedPlan.
   * @param sparkSession used to fill in database and catalog information of the table identifier, if not already present.
   * @param parsedPlan the query's parsedPlan.
   * @param tableToQueryLatencyTracker used to compute query count features for tables.
   * @param clusterLoadMonitor used to track current cluster level load.
   * @return a case class with an assortment of runtime features which are dependent on the state of the cluster and tables within.
   */
  def getRuntimeFeatures(
    sparkSession: SparkSession,
    parsedPlan: LogicalPlan,
    tableToQueryLatencyTracker: TableToQueryLatencyTracker,
    clusterLoadMonitor: ClusterLoadMonitor): RuntimeFeatures = {
    val tblIds = getTableIdsFromParsedPlan(sparkSession, parsedPlan)
    val shortQueryPercentages = tblIds.map(tableToQueryLatencyTracker.getShortQueryPercentage)
    // Empty when the plan references no tables, e.g. `SELECT 1`.
    val (minTableShortQueryPercentage, maxTableShortQueryPercentage) = if (shortQueryPercentages.nonEmpty) {
      (shortQueryPercentages.min, shortQueryPercentages.max)
    } else {
      // With no tables, min and max both take the tracker's default category: 100.0 if short,
      // otherwise 0.0.
      val temp = if (tableToQueryLatencyTracker.defaultCategoryIsShort) 100.0 else 0.0
      (temp, temp)
    }
    val tblQueryCounts = tblIds.map(tblId => tableToQueryLatencyTracker.getTableUsageStats(tblId).totalQueryCount)
    // No tables gives counts of 0 for both min and max.
    val (minTableQueryCount, maxTableQueryCount) = if (tblQueryCounts.nonEmpty) {
      (tblQueryCounts.min, tblQueryCounts.max)
    } else {
      (0L, 0L)
    }
    val currentClusterLoad = clusterLoadMonitor.currentClusterActiveQueryCount
    RuntimeFeatures(minTableShortQueryPercentage, maxTableShortQueryPercentage, minTableQueryCount, maxTableQueryCount, currentClusterLoad)
  }

  /**
   * Given a parsedPlan and runtime statistics, generates all features used to train or evaluate the query perf model.
   * @param sparkSession Current sparkSession, used to get table ids for a given query.
   * @param parsedPlan The query's parsed plan (AST), used to compute plan features.
   * @param tableToQueryLatencyTracker Used to get per-table query statistics for a query.
   * @param clusterLoadMonitor Used to get current cluster load.
   * @param runtimeMs Outcome label: query's runtime in milliseconds.
   * @param isCacheHit Outcome label: whether or not the query was a cache hit.
   * @return Map of query features, \w features names as keys and values.
   */
  def getQueryCostFeatures(
    sparkSession: SparkSession,
    parsedPlan: LogicalPlan,
    tableToQueryLatencyTracker: TableToQueryLatencyTracker,
    clusterLoadMonitor: ClusterLoadMonitor,
    runtimeMs: Long = 0L,
    isCacheHit: Boolean = false): Map[String, Any] = {
    val parsedPlanFeatures = getParsedPlanFeatures(parsedPlan)
    val runtimeFeatures = getRuntimeFeatures(sparkSession, parsedPlan, tableToQueryLatencyTracker, clusterLoadMonitor)
    // Keys are the feature class field names with a `parsedPlanFeatures.` or `runtimeFeatures.`
    // prefix. Renaming a field does not rename its key here.
    Map(
      "runtimeMs" -> runtimeMs,
      "isCacheHit" -> isCacheHit,
      "parsedPlanFeatures.numTableReferences" -> parsedPlanFeatures.numTableReferences,
      "parsedPlanFeatures.numDistinctTableReferences" -> parsedPlanFeatures.numDistinctTableReferences,
      "parsedPlanFeatures.numJoinOps" -> parsedPlanFeatures.numJoinOps,
      "parsedPlanFeatures.numFilterOps" -> parsedPlanFeatures.numFilterOps,
      "parsedPlanFeatures.numAggregateOps" -> parsedPlanFeatures.numAggregateOps,
      "parsedPlanFeatures.numSubQueryAliases" -> parsedPlanFeatures.numSubQueryAliases,
      "parsedPlanFeatures.numCteDefs" -> parsedPlanFeatures.numCteDefs,
      "parsedPlanFeatures.numCteRefs" -> parsedPlanFeatures.numCteRefs,
      "parsedPlanFeatures.globalLimitSize" -> parsedPlanFeatures.globalLimitSize,
      "parsedPlanFeatures.andExprCount" -> parsedPlanFeatures.andExprCount,
      "parsedPlanFeatures.stringRegexExprCount" -> parsedPlanFeatures.stringRegexExprCount,
      "parsedPlanFeatures.rangePredicateExprCount" -> parsedPlanFeatures.rangePredicateExprCount,
      "runtimeFeatures.minTableShortQueryPercentage" -> runtimeFeatures.minTableShortQueryPercentage,
      "runtimeFeatures.maxTableShortQueryPercentage" -> runtimeFeatures.maxTableShortQueryPercentage,
      "runtimeFeatures.minTableQueryCount" -> runtimeFeatures.minTableQueryCount,
      "runtimeFeatures.maxTableQueryCount" -> runtimeFeatures.maxTableQueryCount,
      "runtimeFeatures.currentClusterLoad" -> runtimeFeatures.currentClusterLoad
    )
  }
}
