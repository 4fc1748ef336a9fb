package com.nortevik.sql.execution.safespark

import java.util.{ArrayList, HashMap}

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.catalyst.plans.logical.EvalExternalUDF

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.api.python.{PythonEvalTypeEdge => PythonEvalType}
import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.expressions.{ExprId, Expression, PythonUDF}
import org.apache.spark.sql.types.IntegerType

/**
 * The program's sessions isolate the PySpark UDFs of a query when asked to: their optimizer
 * turns each UDF into an external UDF call evaluated by an EvalExternalUDF operator.
 */
class SessionIsolatedUDFSuite {
  import SessionIsolatedUDFSuite.pythonUDF

  @Test
  def theSessionsOptimizerIsolatesAPythonUDF(): Unit = {
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "SessionIsolatedUDFSuite",
      "spark.databricks.pyspark.isolatedUDF.enabled" -> "true")
    try {
      val df = spark.range(3).selectExpr("CAST(id AS INT) AS a")
      val plan = df.select(new Column(pythonUDF(df.col("a").expr))).queryExecution.optimizedPlan
      assertEquals(1, plan.collect { case e: EvalExternalUDF => e }.size)
      assertTrue(plan.expressions.forall(!_.exists(_.isInstanceOf[PythonUDF])))
    } finally {
      spark.stop()
    }
  }
}

object SessionIsolatedUDFSuite {

  // Spark keeps its Python function types private, so the UDF is built as PySpark builds it.
  def pythonUDF(child: Expression): PythonUDF = {
    val function = Class.forName("org.apache.spark.api.python.SimplePythonFunction")
      .getConstructors.find(_.getParameterTypes.head == classOf[Array[Byte]]).get
      .newInstance(Array[Byte](1, 2, 3), new HashMap[String, String](),
        new ArrayList[String](), "python3", "3.10", new ArrayList[AnyRef](), null)
      .asInstanceOf[AnyRef]
    classOf[PythonUDF].getConstructors.head
      .newInstance("f", function, IntegerType, Seq(child),
        Int.box(PythonEvalType.SQL_BATCHED_UDF), Boolean.box(true), ExprId(100))
      .asInstanceOf[PythonUDF]
  }
}
