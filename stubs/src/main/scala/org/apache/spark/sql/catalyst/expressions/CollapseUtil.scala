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
}
