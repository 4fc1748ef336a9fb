/*
 * Tests CreateSQLFunctionCommand in one local session that every test shares: each test builds the
 * command directly, runs it, then calls the function from SQL and checks its value, its
 * determinism flags or the AnalysisException. The PER_CLASS lifecycle starts the session once and
 * stops it after the last test, so temporary functions from earlier tests stay registered. For
 * that reason each test uses its own function names, and only the replacement test reuses one.
 */
package com.nortevik.sql.execution.command

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.analyzer.SQLScalarFunction
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{AnalysisException, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.FunctionIdentifier

/** SQL functions created in a session of the runtime and called from SQL. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CreateSQLFunctionCommandSuite {

  /**
   * Null until startSession runs. Every test reads it.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // The master is local[1], so the whole suite runs on one executor thread.
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "CreateSQLFunctionCommandSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * `expr` and `query` are the two kinds of body. `ignoreIfExists` is fixed to false, so creating
   * a name that already exists throws unless `replace` is true.
   */
  private def create(
      name: String,
      params: String,
      returns: String,
      expr: Option[String] = None,
      query: Option[String] = None,
      isTableFunc: Boolean = false,
      isTemp: Boolean = true,
      replace: Boolean = false): Unit = {
    // No action is called on the result. Building the Dataset is what runs the command, which is
    // why the function is callable right after this returns.
    DatasetEdge.ofRows(spark, CreateSQLFunctionCommand(FunctionIdentifier(name), Some(params),
      returns, expr, query, None, None, None, isTableFunc, isTemp, ignoreIfExists = false,
      replace))
  }

  /**
   * Reads the first column of the first row. It throws if the query returns no rows.
   */
  private def scalar(sql: String): Any = spark.sql(sql).collect().head.get(0)

  @Test
  def temporaryScalarFunctionsAreCalledWithTheirArguments(): Unit = {
    create("plus_one", "x INT", "INT", expr = Some("x + 1"))
    // 41 + 1 gives 42 as an Int, because the return type is INT.
    assertEquals(42, scalar("SELECT plus_one(41)"))
    // The argument is cast to the parameter's type, the body to the return type.
    create("half", "x DOUBLE", "STRING", expr = Some("x / 2"))
    // 5 is cast to 5.0, 5.0 / 2 is 2.5, and the STRING return type turns it into "2.5".
    assertEquals("2.5", scalar("SELECT half(5)"))
    // A query body is a scalar subquery over the arguments.
    create("count_below", "n INT", "BIGINT", query = Some("SELECT count(*) FROM range(n)"))
    // range(7) has seven rows, and count returns them as a Long because of BIGINT.
    assertEquals(7L, scalar("SELECT count_below(7)"))
  }

  @Test
  def parametersInScalarSubqueriesOfTheBodyAreTheArguments(): Unit = {
    create("count_above", "x INT", "BIGINT",
      expr = Some("(SELECT count(*) FROM range(10) WHERE id > x)"))
    // The ids 4 through 9 are above 3, which is six rows.
    assertEquals(6L, scalar("SELECT count_above(3)"))
  }

  @Test
  def temporaryTableFunctionsReturnTheirQuery(): Unit = {
    create("upto", "n INT", "id BIGINT", query = Some("SELECT id FROM range(n)"),
      isTableFunc = true)
    // range(3) yields ids 0, 1 and 2 as the function's single id column.
    assertEquals(Seq(0L, 1L, 2L), spark.sql("SELECT * FROM upto(3)").collect().map(_.getLong(0))
      .toSeq)
  }

  @Test
  def undeclaredDeterminismIsTheBodys(): Unit = {
    create("noisy", "x INT", "DOUBLE", expr = Some("x + rand()"))
    create("steady", "x INT", "INT", expr = Some("x * 2"))
    def function(sql: String) = spark.sql(sql).queryExecution.analyzed.expressions
      .flatMap(_.collect { case f: SQLScalarFunction => f.function }).head
    // rand() in the body makes it nondeterministic, even though no determinism was declared.
    assertEquals(Some(false), function("SELECT noisy(1)").deterministic)
    assertEquals(Some(true), function("SELECT steady(1)").deterministic)
    assertEquals(Some(true), function("SELECT steady(1)").containsSQL)
  }

  @Test
  def anExistingTemporaryFunctionIsReplacedOnlyWhenAsked(): Unit = {
    create("twice", "x INT", "INT", expr = Some("x * 2"))
    assertThrows(classOf[AnalysisException],
      () => create("twice", "x INT", "INT", expr = Some("x * 3")))
    create("twice", "x INT", "INT", expr = Some("x * 3"), replace = true)
    // The replacing body is x * 3, so twice(3) gives 9 rather than 6.
    assertEquals(9, scalar("SELECT twice(3)"))
    assertThrows(classOf[AnalysisException], () => spark.sql("SELECT twice(1, 2)").collect())
  }

  @Test
  def aPersistentFunctionNeedsTheCatalogService(): Unit = {
    val e = assertThrows(classOf[AnalysisException],
      () => create("kept", "x INT", "INT", expr = Some("x"), isTemp = false))
    // The error class is compared, not the message text.
    assertEquals("UC_NOT_ENABLED", e.getErrorClass)
  }

  @Test
  def parametersCannotBeNotNull(): Unit = {
    assertThrows(classOf[AnalysisException],
      () => create("strict", "x INT NOT NULL", "INT", expr = Some("x")))
  }
}
