package com.nortevik.sql.execution.safespark

import java.util.{ArrayList, HashMap}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.catalyst.catalog.PickledPythonUserDefinedFunction
import com.nortevik.sql.catalyst.plans.logical.EvalExternalUDF

import org.apache.spark.api.python.{PythonEvalTypeEdge => PythonEvalType}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{Alias, AttributeReference, ExprId, NamedExpression, PythonUDF}
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, Project}
import org.apache.spark.sql.types.IntegerType

/**
 * With isolated PySpark UDFs, the UDFs of a plan become external UDF calls, and these are moved
 * into EvalExternalUDF operators below the operator that uses them.
 */
class IsolatedUDFRulesSuite {

  private val a = AttributeReference("a", IntegerType)()

  // Spark keeps its Python function types private, so the UDF is built as PySpark builds it.
  private def pythonUDF(evalType: Int): PythonUDF = {
    val function = Class.forName("org.apache.spark.api.python.SimplePythonFunction")
      .getConstructors.find(_.getParameterTypes.head == classOf[Array[Byte]]).get
      .newInstance(Array[Byte](1, 2, 3), new HashMap[String, String](),
        new ArrayList[String](), "python3", "3.10", new ArrayList[AnyRef](), null)
      .asInstanceOf[AnyRef]
    classOf[PythonUDF].getConstructors.head
      .newInstance("f", function, IntegerType, Seq(a), Int.box(evalType), Boolean.box(true),
        ExprId(100))
      .asInstanceOf[PythonUDF]
  }

  private def withSession(f: SparkSession => Unit): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("IsolatedUDFRulesSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.databricks.pyspark.isolatedUDF.enabled", "true")
      .getOrCreate()
    try f(spark) finally spark.stop()
  }

  @Test
  def pythonUDFsAreIsolatedAndExtracted(): Unit = withSession { _ =>
    val plan = Project(
      Seq(Alias(pythonUDF(PythonEvalType.SQL_BATCHED_UDF), "r")()), LocalRelation(a))

    val isolated = IsolatePysparkUDFs(plan)
    val udfs = isolated.expressions.flatMap(_.collect { case u: ExternalUDFExpression => u })
    assertEquals(1, udfs.size)
    assertEquals(Seq(a), udfs.head.children)
    assertEquals(Seq[Byte](1, 2, 3),
      udfs.head.function.asInstanceOf[PickledPythonUserDefinedFunction].definition.toSeq)
    assertTrue(isolated.expressions.forall(!_.exists(_.isInstanceOf[PythonUDF])))

    val extracted = ExtractExternalUDFs(isolated)
    val project = extracted.asInstanceOf[Project]
    val eval = project.child.asInstanceOf[EvalExternalUDF]
    assertEquals(Seq("UDF_f_0"), eval.resultAttrs.map(_.name))
    assertEquals(Seq(a) ++ eval.resultAttrs, eval.output)
    // The projection now reads the UDF's result attribute instead of calling the UDF.
    val projected = project.projectList.head.asInstanceOf[Alias].child
    assertEquals(eval.resultAttrs.head, projected)
    assertEquals(plan.output.map(_.name), extracted.output.map(_.name))
  }

  @Test
  def unsupportedEvalTypeIsRefused(): Unit = withSession { _ =>
    // PythonEvalType.SQL_GROUPED_AGG_PANDAS_UDF
    val groupedAggPandasUDF = 202
    val plan = Project(
      Seq(Alias(pythonUDF(groupedAggPandasUDF), "r")(): NamedExpression), LocalRelation(a))
    assertThrows(classOf[UnsupportedOperationException], () => IsolatePysparkUDFs(plan))
  }
}
