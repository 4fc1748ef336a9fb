package com.nortevik.sql.transaction.tahoe.constraints

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, BindReferences, Expression,
  GetStructField, SortOrder, UnsafeProjection}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LocalRelation, LogicalPlan, UnaryNode}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.{SparkPlan, SparkStrategy, UnaryExecNode}
import org.apache.spark.sql.types.StructType

/** The rows of `child`, each checked against `deltaConstraints` as it is written to a table. */
case class DeltaInvariantChecker(child: LogicalPlan, deltaConstraints: Seq[Constraint])
  extends UnaryNode {

  override def output: Seq[Attribute] = child.output

  override protected def withNewChildInternal(newChild: LogicalPlan): DeltaInvariantChecker =
    copy(child = newChild)
}

/** Plans [[DeltaInvariantChecker]] as [[DeltaInvariantCheckerExec]]. */
object DeltaInvariantCheckerStrategy extends SparkStrategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case DeltaInvariantChecker(child, constraints) =>
      DeltaInvariantCheckerExec(planLater(child), constraints) :: Nil
    case _ => Nil
  }
}

/**
 * Passes on the rows of `child` after checking each against `constraints`; the first row that
 * breaks one fails the task with an InvariantViolationException.
 */
case class DeltaInvariantCheckerExec(child: SparkPlan, constraints: Seq[Constraint])
  extends UnaryExecNode {

  override def output: Seq[Attribute] = child.output

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override protected def doExecute(): RDD[InternalRow] = {
    if (constraints.isEmpty) return child.execute()
    val invariantChecks =
      DeltaInvariantCheckerExec.buildInvariantChecks(child.output, constraints, session)
    def bind(e: Expression): Expression = BindReferences.bindReference(e, child.output)
    val boundRefs = invariantChecks.map { check =>
      check.copy(
        child = bind(check.child),
        columnExtractors = check.columnExtractors.map { case (name, e) => name -> bind(e) })
    }
    child.execute().mapPartitions { rows =>
      val assertions = UnsafeProjection.create(boundRefs)
      rows.map { row =>
        assertions(row)
        row
      }
    }
  }

  override protected def withNewChildInternal(newChild: SparkPlan): DeltaInvariantCheckerExec =
    copy(child = newChild)
}

object DeltaInvariantCheckerExec {

  /**
   * One [[CheckDeltaInvariant]] for each of `constraints`, over the attributes `output` of the
   * rows checked: a NOT NULL extracts its column (nested fields through their structs), a CHECK
   * is its expression resolved against `output`, with the columns it reads as its extractors.
   */
  def buildInvariantChecks(
      output: Seq[Attribute],
      constraints: Seq[Constraint],
      spark: SparkSession): Seq[CheckDeltaInvariant] = {
    constraints.map {
      case c @ Constraints.NotNull(column) =>
        CheckDeltaInvariant(extractColumn(output, column, spark), Map.empty, c)
      case c @ Constraints.Check(name, expression) =>
        val resolved = resolveCheck(output, name, expression, spark)
        val columnExtractors = resolved.references.toSeq.map(a => a.name -> (a: Expression))
        CheckDeltaInvariant(resolved, columnExtractors.toMap, c)
    }
  }

  private def extractColumn(
      output: Seq[Attribute],
      column: Seq[String],
      spark: SparkSession): Expression = {
    val resolver = spark.sessionState.conf.resolver
    val top = output.find(a => resolver(a.name, column.head)).getOrElse {
      throw new IllegalStateException(
        s"Column ${column.head} of a NOT NULL constraint is not written: " +
          output.map(_.name).mkString(", "))
    }
    column.tail.foldLeft(top: Expression) { (struct, field) =>
      val fields = struct.dataType.asInstanceOf[StructType].fields
      GetStructField(struct, fields.indexWhere(f => resolver(f.name, field)), Some(field))
    }
  }

  /** The CHECK expression, analysed over a relation of the written columns. */
  private def resolveCheck(
      output: Seq[Attribute],
      name: String,
      expression: Expression,
      spark: SparkSession): Expression = {
    val analyzed = spark.sessionState.analyzer.execute(Filter(expression, LocalRelation(output)))
    analyzed match {
      case Filter(condition, _) if condition.resolved => condition
      case _ => throw new IllegalStateException(
        s"CHECK constraint $name ${expression.sql} cannot be resolved over " +
          output.map(_.name).mkString(", "))
    }
  }
}
