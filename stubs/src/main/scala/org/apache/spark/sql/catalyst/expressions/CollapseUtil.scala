// Stand-in for the private Spark fork's CollapseUtil, the alias substitution that collapses an
// expression through a Project below it (stock Spark 3.4 keeps it in the protected members of
// AliasHelper).
package org.apache.spark.sql.catalyst.expressions

object CollapseUtil extends AliasHelper {

  /** The aliases of a project list, by the attribute they define. */
  def collectAliases(projectList: Seq[NamedExpression]): AttributeMap[Alias] =
    getAliasMap(projectList)

  /** `expr` with the attributes that `aliases` define replaced by the aliased expressions. */
  def substituteReferences(expr: Expression, aliases: AttributeMap[Alias]): Expression =
    replaceAlias(expr, aliases)

  /**
   * The named expressions with the attributes that `replacements` maps replaced by their
   * expressions; an attribute replaced as a whole keeps its name and id as an alias of its
   * expression.
   */
  def substituteReferences(
      exprs: Seq[NamedExpression],
      replacements: AttributeMap[Expression]): Seq[NamedExpression] = exprs.map {
    case a: Attribute if replacements.contains(a) =>
      Alias(replacements(a), a.name)(a.exprId, a.qualifier)
    case e => substituteReferences(e: Expression, replacements).asInstanceOf[NamedExpression]
  }

  /** `expr` with the attributes that `replacements` maps replaced by their expressions. */
  def substituteReferences(expr: Expression, replacements: AttributeMap[Expression])(
      implicit d: DummyImplicit): Expression =
    expr.transformUp { case a: Attribute => replacements.getOrElse(a, a) }
}
