// Stand-in for the private Spark fork's InSubqueryExec, which takes two more fields than stock
// Spark 3.4's: `broadcastIndex`, the column of the subquery's rows that holds the values when the
// subquery returns several key columns, and `bypassLimit`, a number of rows at which the subquery
// is taken to select too much, so that the predicate keeps every row. The fork's
// `InSubqueryExec(..., broadcastIndex = ..., bypassLimit = ...)` is `InSubqueryExecEdge(...)`;
// otherwise it evaluates as stock InSubqueryExec does, with the values of the subquery sent along
// with the expression to the tasks that filter by it.
package org.apache.spark.sql.execution

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{ExprId, Expression, InSet, Literal, Predicate}
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.catalyst.trees.UnaryLike

case class InSubqueryExecEdge(
    child: Expression,
    plan: BaseSubqueryExec,
    exprId: ExprId,
    broadcastIndex: Option[Int] = None,
    bypassLimit: Option[Int] = None,
    private var result: Array[Any] = null,
    private var bypassed: Boolean = false)
  extends ExecSubqueryExpression with UnaryLike[Expression] with Predicate {

  /** Every row passes once the subquery reached the bypass limit. */
  @transient private lazy val predicate: Expression =
    if (bypassed) Literal.TrueLiteral else InSet(child, result.toSet)

  override def nullable: Boolean = child.nullable

  override def toString: String = s"$child IN ${plan.name}"

  override def withNewPlan(plan: BaseSubqueryExec): InSubqueryExecEdge = copy(plan = plan)

  override def updateResult(): Unit = {
    val rows = plan.executeCollect()
    bypassed = bypassLimit.exists(rows.length >= _)
    result = broadcastIndex match {
      case Some(index) => rows.map(_.get(index, child.dataType))
      case None if plan.output.length > 1 => rows.asInstanceOf[Array[Any]]
      case None => rows.map(_.get(0, child.dataType))
    }
  }

  /** The values of the subquery, once it ran. */
  def values(): Option[Array[Any]] = Option(result)

  override def eval(input: InternalRow): Any = {
    require(result != null, s"$this has not finished")
    predicate.eval(input)
  }

  override def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    require(result != null, s"$this has not finished")
    predicate.genCode(ctx)
  }

  override lazy val canonicalized: InSubqueryExecEdge = copy(
    child = child.canonicalized,
    plan = plan.canonicalized.asInstanceOf[BaseSubqueryExec],
    exprId = ExprId(0),
    result = null,
    bypassed = false)

  override protected def withNewChildInternal(newChild: Expression): InSubqueryExecEdge =
    copy(child = newChild)
}
