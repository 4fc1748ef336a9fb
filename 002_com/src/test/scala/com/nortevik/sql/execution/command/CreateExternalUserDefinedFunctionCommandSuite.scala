package com.nortevik.sql.execution.command

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.catalyst.catalog.PythonUserDefinedFunction

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.FunctionIdentifier

/**
 * CREATE [TEMPORARY] FUNCTION ... LANGUAGE PYTHON in the program's session: a temporary function
 * is registered in the session and is called as an isolated function; the definition is checked
 * first.
 */
class CreateExternalUserDefinedFunctionCommandSuite {

  @Test
  def registersTemporaryPythonFunction(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    def create(params: String, orReplace: String = "", temporary: String = "TEMPORARY") =
      spark.sql(s"CREATE $orReplace $temporary FUNCTION f($params) RETURNS INT " +
        "COMMENT 'adds one' LANGUAGE PYTHON DETERMINISTIC AS 'return x + 1'")
    try {
      // Off by default: the statement is refused before anything is parsed.
      assertThrows(classOf[AnalysisException], () => create("x INT"))

      spark.conf.set("spark.databricks.sql.pythonUDF.enabled", "true")
      create("x INT")
      val catalog = spark.sessionState.catalog
      assertTrue(catalog.isTemporaryFunction(FunctionIdentifier("f")))
      val call = spark.sql("SELECT f(1)").queryExecution.analyzed.expressions.head
      val udf = call.collectFirst { case e: ExternalUDFExpression => e }.get
      udf.function match {
        case p: PythonUserDefinedFunction =>
          assertEquals("return x + 1", p.codeLiteral)
          assertEquals(Some("x"), p.inputParam.map(_.fieldNames.mkString(",")))
          assertEquals(Some("adds one"), p.comment)
          assertEquals(Some(true), p.deterministic)
        case other => fail(s"not a Python function: $other")
      }

      // An existing temporary function is replaced only when asked.
      assertThrows(classOf[AnalysisException], () => create("x INT"))
      create("y DECIMAL(10, 2)", orReplace = "OR REPLACE")

      // Parameters may not be NOT NULL, repeat a name or have a default.
      assertThrows(classOf[AnalysisException],
        () => create("x INT NOT NULL", orReplace = "OR REPLACE"))
      assertThrows(classOf[AnalysisException],
        () => create("x INT, X INT", orReplace = "OR REPLACE"))
      assertThrows(classOf[AnalysisException],
        () => create("x INT DEFAULT 1", orReplace = "OR REPLACE"))
    } finally {
      spark.stop()
    }
  }
}
