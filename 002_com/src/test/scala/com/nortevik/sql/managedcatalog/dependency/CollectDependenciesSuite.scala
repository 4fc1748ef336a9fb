/*
 * Tests dependency collection over a session catalog built on in-memory legacy and managed
 * catalogs. The views are built over one local relation. The result is the set of table
 * dependencies for views whose identifier has a catalog part; a view without one adds nothing.
 */
package com.nortevik.sql.managedcatalog.dependency

import com.nortevik.sql.managedcatalog.{
  ExceptionManagedCatalog,
  InMemoryLegacyCatalog,
  InMemoryManagedCatalogClient,
  ManagedCatalogSessionCatalog,
  TableSecurable
}
import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.expressions.{Alias, AttributeReference, ScalarSubquery}
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, Project, View}
import org.apache.spark.sql.types.IntegerType

/**
 * The dependencies of a view body: the permanent views and tables it reads, of catalogs other
 * than the built-in one, also inside subqueries and temporary views.
 */
class CollectDependenciesSuite {

  /**
   * The session catalog the collector is given; these tests store nothing in it.
   */
  private val mcsc = new ManagedCatalogSessionCatalog(
    new Configuration(),
    InMemoryLegacyCatalog(new Configuration()),
    new ExceptionManagedCatalog(new InMemoryManagedCatalogClient))

  /**
   * One int column a, used as both body and schema of every view.
   */
  private val body = LocalRelation(AttributeReference("a", IntegerType)())

  /**
   * A view with the given identifier over body; isTempView marks it as temporary.
   */
  private def view(ident: TableIdentifier, isTempView: Boolean = false): View = View(
    CatalogTable(ident, CatalogTableType.VIEW, CatalogStorageFormat.empty, body.schema),
    isTempView,
    body)

  @Test
  def viewsOfManagedCatalogsAreDependencies(): Unit = {
    // main.s.v becomes a table securable with the same three parts.
    val plan = view(TableIdentifier("v", Some("s"), Some("main")))
    assertEquals(Set(TableDependency(TableSecurable("main", "s", "v"))),
      CollectDependencies.collectDependencies(mcsc, plan))
    // With no catalog part the view adds no dependency.
    assertEquals(Set.empty,
      CollectDependencies.collectDependencies(mcsc, view(TableIdentifier("v", Some("default")))))
  }

  @Test
  def subqueriesAndTemporaryViewsAreWalked(): Unit = {
    // This view sits inside a scalar subquery expression, so it is reached only by walking
    // expressions.
    val inSubquery = ScalarSubquery(view(TableIdentifier("t", Some("s"), Some("main"))))
    // The temporary view adds nothing itself, but its child, other.s.u, does.
    val underTempView = view(TableIdentifier("tmp"), isTempView = true)
      .copy(child = view(TableIdentifier("u", Some("s"), Some("other"))))
    // The subquery is in the project list, and the temporary view is the project's child.
    val plan = Project(Seq(Alias(inSubquery, "x")()), underTempView)
    assertEquals(
      Set(TableDependency(TableSecurable("main", "s", "t")),
        TableDependency(TableSecurable("other", "s", "u"))),
      CollectDependencies.collectDependencies(mcsc, plan))
  }
}
