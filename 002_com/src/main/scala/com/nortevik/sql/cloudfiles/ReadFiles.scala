package com.nortevik.sql.cloudfiles

import org.apache.spark.sql.AnalysisExceptionEdge
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression}
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan}
import org.apache.spark.sql.catalyst.util.MapData
import org.apache.spark.sql.types.MapType

/**
 * The read_files table function before analysis: the path to read and, optionally, a map of
 * options, as in `read_files('s3://bucket/dir', map('format', 'json'))`. The CloudFilesAnalysis
 * rule replaces it with the relation that reads the files.
 */
case class ReadFiles(args: Seq[Expression]) extends LogicalPlan with LeafNode {

  override def output: Seq[Attribute] = Nil

  /** Stays unresolved until the rule replaces it. */
  override lazy val resolved: Boolean = false

  /** The user's options, with the path under "path"; later options win. */
  def resolvedUserInput: Map[String, String] = args match {
    case Seq(path) =>
      Map("path" -> evalString(path))
    case Seq(path, options @ MapTypedExpression(mapType)) if options.foldable =>
      val map = options.eval().asInstanceOf[MapData]
      val keys = map.keyArray().toSeq[AnyRef](mapType.keyType).map(String.valueOf)
      val values = map.valueArray().toSeq[AnyRef](mapType.valueType).map(String.valueOf)
      Map("path" -> evalString(path)) ++ keys.zip(values)
    case _ =>
      throw AnalysisExceptionEdge("read_files takes a path and an optional map of options, " +
        s"but got: ${args.map(_.sql).mkString(", ")}")
  }

  private def evalString(e: Expression): String = String.valueOf(e.eval())

  private object MapTypedExpression {
    def unapply(e: Expression): Option[MapType] = e.dataType match {
      case m: MapType => Some(m)
      case _ => None
    }
  }
}
