/*
 * Decides whether a logical plan's result may be cached, maps its catalog tables to versions, and
 * hashes config maps into a stable key. isCacheable walks the root plan and then each subquery
 * plan, and stops at the first node that blocks caching. It stores the last reason it set as two
 * tags on the root and also returns it. getReferencedTables and hashSparkConfs share no state with
 * isCacheable.
 */
package org.apache.spark.sql.execution.qrc

import java.security.MessageDigest

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.catalyst.expressions.CurrentVersion
import com.nortevik.sql.transaction.tahoe.files.{TahoeFileIndex, TahoeLogFileIndex}
import com.google.common.io.BaseEncoding

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{CurrentDate, CurrentTimestampLike, Expression, UserDefinedExpression}
import org.apache.spark.sql.catalyst.plans.logical.{CTERelationRef, Command, LeafNode, LogicalPlan, OneRowRelation, Range}
import org.apache.spark.sql.execution.columnar.InMemoryRelation
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.execution.qrc.CacheEligibility._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

object QueryCacheProperties {

  // Maps each referenced catalog table to its Delta version, or 0 when the version is unknown.
  def getReferencedTables(logicalPlan: LogicalPlan): Map[TableIdentifier, Long] = {
    val tables = collection.mutable.Map.empty[TableIdentifier, Long]
    // This visits subquery plans as well. If a table appears twice, put overwrites it, so the
    // version seen last wins.
    logicalPlan.foreachWithSubqueries {
      case lr: LogicalRelation =>
        val fileIndex = lr.relation match {
          case fsRelation: HadoopFsRelation => Some(fsRelation.location)
          case _ => None
        }
        (fileIndex, lr.catalogTable) match {
          // The log index case is matched first and uses the version of the snapshot taken at
          // analysis.
          case (Some(tahoe: TahoeLogFileIndex), Some(catalogTable: CatalogTable)) =>
            tables.put(catalogTable.identifier, tahoe.snapshotAtAnalysis.version)
          case (Some(tahoe: TahoeFileIndex), Some(catalogTable: CatalogTable)) =>
            tables.put(catalogTable.identifier, tahoe.version)
          // A relation without a catalog table is skipped entirely.
          case (_, Some(catalogTable: CatalogTable)) =>
            tables.put(catalogTable.identifier, 0)
          case _ =>
        }
      case _ =>
    }
    tables.toMap
  }

  def isCacheable(root: LogicalPlan): CacheEligibility.Result = {
    // The result starts as eligible, and every later finding overwrites it.
    var cacheEligibility: CacheEligibility.Result = CacheEligibility.CacheEligible

    // NoTable does not stop the scan. A later blocking node replaces it; otherwise NoTable is what
    // gets returned.
    if (!SQLConf.get.getConf(
      DatabricksSQLConf.RESULT_CACHING_NO_TABLES_ENABLED) && !readsTable(root)) {
      cacheEligibility = CacheEligibility.NoTable
    }
    (root +: root.subqueriesAll).exists(
      _.find { p =>
        val exprs: Seq[Expression] = p.expressions
        val cannotCacheThisNode = p match {
          // A file-based relation is cacheable only when it has a catalog table, is not streaming,
          // and uses the expected file index.
          case lr: LogicalRelation => lr.relation match {
            case hr: HadoopFsRelation =>
              if (lr.catalogTable.isEmpty) {
                cacheEligibility = NoCatalogTable
                true
              } else if (lr.isStreaming) {
                cacheEligibility = Streaming
                true
              } else if (!hr.location.isInstanceOf[TahoeFileIndex]) {
                cacheEligibility = if (hr.fileFormat == null) {
                  NullFileFormat
                } else {
                  UnsupportedFileFormat
                }
                true
              } else {
                false
              }
            case _ =>
              cacheEligibility = OtherRelationType
              true
          }
          case _: InMemoryRelation =>
            cacheEligibility = CacheEligibility.InMemoryRelation
            true
          // This must come before the LeafNode case, because with the setting off a OneRowRelation
          // falls through and is rejected as a leaf.
          case olr: OneRowRelation if
            SQLConf.get.getConf(DatabricksSQLConf.RESULT_CACHING_ONE_ROW_RELATION_ENABLED) =>
            // We can cache this node
            false
          case l: LeafNode =>
            l match {
              // Range and CTE references are the only other leaves allowed.
              case _: Range | _: CTERelationRef => false
              case _ =>
                cacheEligibility = CacheEligibility.LeafNode
                true
            }
          // Only non-leaf commands reach this case, because leaf commands already matched the
          // LeafNode case.
          case _: Command =>
            cacheEligibility = DDL
            true
          case _ => false
        }

        // The checks below run in order, each overwriting the reason. A node that has both a UDF
        // and a nondeterministic expression ends as UDF, and CurrentVersion outranks all of them.
        val isNonDeterministic = exprs.exists(!_.deterministic)
        if (isNonDeterministic) {
          cacheEligibility = NonDeterministic
        }

        val containsUDF = exprs.exists(hasUDF)
        if (containsUDF) {
          cacheEligibility = CacheEligibility.UDF
        }

        val ineligibleCurrentDate = !SQLConf.get.getConf(
          DatabricksSQLConf.RESULT_CACHING_CURRENT_DATE_ENABLED) && exprs.exists(hasCurrentDate)
        if (ineligibleCurrentDate) {
          cacheEligibility = CacheEligibility.CurrentDate
        }

        val ineligibleCurrentTimestamp = !SQLConf.get.getConf(
          DatabricksSQLConf.RESULT_CACHING_CURRENT_TIME_ENABLED) &&
          exprs.exists(hasCurrentTimestampLike)
        if (ineligibleCurrentTimestamp) {
          cacheEligibility = CacheEligibility.CurrentTimestamp
        }

        val containsCurrentVersion = exprs.exists(hasCurrentVersion)
        if (containsCurrentVersion) {
          cacheEligibility = CacheEligibility.CurrentVersion
        }
        cannotCacheThisNode || containsUDF || isNonDeterministic || ineligibleCurrentDate ||
          ineligibleCurrentTimestamp || containsCurrentVersion
      }.isDefined)

      // Both tags receive the same value, and only on the root.
      root.setTagValue(ResultCacheManager.CACHE_ELIGIBILITY, cacheEligibility)
      root.setTagValue(ResultCacheManager.REMOTE_CACHE_ELIGIBILITY, cacheEligibility)
      cacheEligibility
  }

  private def hasUDF(expr: Expression): Boolean = {
    // This searches the whole expression tree, not just its top node.
    expr.find(_.isInstanceOf[UserDefinedExpression]).isDefined
  }

  private def hasCurrentDate(expr: Expression): Boolean = expr.find(_.isInstanceOf[CurrentDate]).isDefined

  private def hasCurrentTimestampLike(expr: Expression): Boolean = {
    expr.find(e => e.isInstanceOf[CurrentTimestampLike]).isDefined
  }

  private def hasCurrentVersion(expr: Expression): Boolean = {
    expr.find(e => e.isInstanceOf[CurrentVersion]).isDefined
  }

  /**
   * plan.exists follows child nodes only, so a table read only inside a subquery expression is not
   * seen.
   */
  private def readsTable(plan: LogicalPlan): Boolean = plan.exists {
    case _: LogicalRelation | _: DataSourceV2Relation => true
    case _ => false
  }
}

object HashUtils {
  def hashSparkConfs(confs: Map[String, String]): String = {
    // Sorting makes the hash independent of map order. For example, Map(b -> 2, a -> 1) becomes
    // a:1;b:2.
    val normalized = confs.toSeq.map { case (k, v) => k + ":" + v }.sorted.mkString(";")
    val hash = MessageDigest.getInstance("SHA-256").digest(normalized.getBytes("UTF-8"))
    // The 32-byte digest encodes to 43 URL-safe characters without padding.
    BaseEncoding.base64Url().omitPadding().encode(hash)
  }
}
