package com.nortevik.sql.execution.command

import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.catalyst.catalog.{LanguagePython, PythonUserDefinedFunction}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.FunctionIdentifier

/**
 * CREATE [TEMPORARY] FUNCTION ... LANGUAGE PYTHON: a temporary function is registered in the
 * session and is called as an isolated function; the definition is checked first.
 */
class CreateExternalUserDefinedFunctionCommandSuite {

  private def command(
      params: Option[String],
      isTemp: Boolean = true,
      replace: Boolean = false): CreateExternalUserDefinedFunctionCommand =
    CreateExternalUserDefinedFunctionCommand(FunctionIdentifier("f"), params, "INT",
      Some("return x + 1"), None, Some(true), LanguagePython, isTemp,
      ignoreIfExists = false, replace = replace)

  @Test
  def registersTemporaryPythonFunction(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("CreateExternalUserDefinedFunctionCommandSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      // Off by default: the command is refused before anything is parsed.
      assertThrows(classOf[AnalysisException], () => command(Some("x INT")))

      spark.conf.set("spark.databricks.sql.pythonUDF.enabled", "true")
      command(Some("x INT")).run(spark)
      val catalog = spark.sessionState.catalog
      assertTrue(catalog.isTemporaryFunction(FunctionIdentifier("f")))
      val call = spark.sql("SELECT f(1)").queryExecution.analyzed.expressions.head
      val udf = call.collectFirst { case e: ExternalUDFExpression => e }.get
      udf.function match {
        case p: PythonUserDefinedFunction =>
          assertEquals("return x + 1", p.codeLiteral)
          assertEquals(Some("x"), p.inputParam.map(_.fieldNames.mkString(",")))
        case other => fail(s"not a Python function: $other")
      }

      // An existing temporary function is replaced only when asked.
      assertThrows(classOf[AnalysisException], () => command(Some("x INT")).run(spark))
      command(Some("y INT"), replace = true).run(spark)

      // Parameters may not be NOT NULL, repeat a name or have a default.
      assertThrows(classOf[AnalysisException],
        () => command(Some("x INT NOT NULL"), replace = true).run(spark))
      assertThrows(classOf[AnalysisException],
        () => command(Some("x INT, X INT"), replace = true).run(spark))
      assertThrows(classOf[AnalysisException],
        () => command(Some("x INT DEFAULT 1"), replace = true).run(spark))
      // A persistent function needs the catalog service.
      assertThrows(classOf[AnalysisException],
        () => command(Some("x INT"), isTemp = false).run(spark))
    } finally {
      spark.stop()
    }
  }
}
