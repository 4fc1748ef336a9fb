package com.nortevik.service

import com.nortevik.spark.util.{SparkClientContext, SparkServerContext}

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.connector.catalog.TableCatalog
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation

/**
 * Resolution of the tables that a Spark Service client names through its catalog, which gives it
 * only a [[V2TablePlaceholder]] (the table's metadata) of each:
 *  - on the client, a resolved plan that reads such a table runs on the server: it is wrapped
 *    whole, once, in a [[RemoteExecutePlaceholder]];
 *  - on the server, while it runs a client's call, each placeholder is replaced by the table that
 *    the catalog of the same name loads.
 */
object ResolveRemoteExecutePlaceholders extends Rule[LogicalPlan] {

  private def readsPlaceholder(plan: LogicalPlan): Boolean = plan.find {
    case r: DataSourceV2Relation => r.table.isInstanceOf[V2TablePlaceholder]
    case _ => false
  }.isDefined

  override def apply(plan: LogicalPlan): LogicalPlan = {
    if (SparkServerContext.inRemoteExecute.value) {
      plan.resolveOperatorsUp {
        case r @ DataSourceV2Relation(_: V2TablePlaceholder, _, Some(catalog), Some(ident), _) =>
          val serverCatalog = SparkSession.active.sessionState.catalogManager.catalog(catalog.name)
          r.copy(table = serverCatalog.asInstanceOf[TableCatalog].loadTable(ident))
      }
    } else if (SparkClientContext.clientEnabled && plan.resolved &&
        plan.find(_.isInstanceOf[RemoteExecutePlaceholder]).isEmpty && readsPlaceholder(plan)) {
      RemoteExecutePlaceholder(plan)
    } else {
      plan
    }
  }
}
