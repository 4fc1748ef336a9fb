/*
 * Recursively walks a resolved logical plan and gathers the tables, views and SQL functions it
 * references as a set of dependencies. The plan overload maps specific node kinds to securables
 * through SecurableUtils. Any other node is handled by recursing into its expressions and
 * children. The expression overload picks up SQL scalar functions and descends into subquery
 * plans, so the two overloads call each other. Secure view nodes drop function dependencies found
 * beneath them.
 */
package com.nortevik.sql.managedcatalog.dependency

import com.nortevik.sql.PathBasedDeltaTable
import com.nortevik.sql.analyzer.SQLScalarFunction
import com.nortevik.sql.catalyst.catalog.SQLFunction
import com.nortevik.sql.catalyst.plans.logical.SQLFunctionNode
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.sql.managedcatalog.acl.SecurableUtils
import com.nortevik.sql.transaction.tahoe.commands.DescribeDeltaHistory
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.ResolvedTable
import org.apache.spark.sql.catalyst.expressions.{Expression, SubqueryExpression}
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.execution.datasources.v2.unitycatalog.UnityCatalogTableV2

/** Algorithm to collect dependencies from a resolved query plan. */
object CollectDependencies {

  /** Collect table and function dependencies from resolved query plan. */
  def collectDependencies(
      mcsc: ManagedCatalogSessionCatalog,
      plan: LogicalPlan): Set[Dependency] = {
    // Callers must pass an analyzed plan; unresolved plans fail here instead of yielding partial
    // dependencies.
    assert(plan.resolved)
    plan match {
      // Processes resolved nodes that resolved to permanent views.
      case s @ View(x, _, _) if !s.isTempView =>
        // The permanent view itself is the only dependency; its body is not walked, so tables
        // behind the view are not listed.
        SecurableUtils.toTableSecurable(mcsc, s.desc.identifier)
          .map(TableDependency(_)).toSet

      // Processes table/view references.
      case s @ ResolvedTable(_, _, x, _) =>
        // The identifier is rebuilt from the resolved parts, with a multi-part namespace joined by
        // dots; for example, namespace [a, b] in catalog c gives database "a.b" and catalog "c".
        SecurableUtils.toTableSecurable(mcsc, TableIdentifier(
          s.identifier.name(),
          Some(s.identifier.namespace().mkString(".")),
          Some(s.catalog.name))).map(TableDependency(_)).toSet
      case s: DescribeDeltaHistory =>
        s.tableIdentifier
          .flatMap(SecurableUtils.toTableSecurable(mcsc, _)).map(TableDependency(_)).toSet
      // Only relations backed by a catalog table that is not a PathBasedDeltaTable match; the rest
      // fall through to the generic case.
      case s @ LogicalRelation(fs, output, catalogTable, isStreaming) if catalogTable.exists {
          case t: PathBasedDeltaTable => false
          case _ => true} =>
        // The guard above already ensured catalogTable is present.
        SecurableUtils.toTableSecurable(mcsc, s.catalogTable.get.identifier)
          .map(TableDependency(_)).toSet
      case DataSourceV2Relation(t: UnityCatalogTableV2, _, _, _, _) =>
        SecurableUtils.toTableSecurable(mcsc, t.catalogTable.get.identifier)
          .map(TableDependency(_)).toSet

      // Processes function references.
      case s @ SQLFunctionNode(function: SQLFunction, isCreate) =>
        // A resolved query is expected to reference functions, not create them.
        assert(!isCreate)
        Set(FunctionDependency(SecurableUtils.toFunctionSecurableStrictly(mcsc, function.name)))

      // Keeps only the table dependencies below secure view nodes.
      case SecureViewLeafNode(child) =>
        // Inside a secure view only table dependencies are kept; functions used by the view are
        // dropped.
        collectDependencies(mcsc, child).filter(_.isInstanceOf[TableDependency])
      case SecureViewUnaryNode(child) =>
        collectDependencies(mcsc, child).filter(_.isInstanceOf[TableDependency])

      // Unmatched nodes contribute whatever their expressions and child plans contribute.
      case otherPlan => (
        otherPlan.expressions.flatMap(collectDependencies(mcsc, _)) ++
          otherPlan.children.flatMap(collectDependencies(mcsc, _))
      ).toSet
    }
  }

  /** Collect table and function dependencies from resolved plan expression. */
  def collectDependencies(
      mcsc: ManagedCatalogSessionCatalog,
      expr: Expression): Set[Dependency] = {
    expr match {
      // Processes function expressions.
      case e: SQLScalarFunction =>
        Set(FunctionDependency(SecurableUtils.toFunctionSecurableStrictly(mcsc, e.function.name)))
      // Collects dependencies from subqueries.
      case e: SubqueryExpression =>
        // Both the subquery's own plan and its child expressions, such as outer values, are
        // searched.
        collectDependencies(mcsc, e.plan) ++ e.children.flatMap(collectDependencies(mcsc, _))
      case e => e.children.flatMap(collectDependencies(mcsc, _)).toSet
    }
  }
}
