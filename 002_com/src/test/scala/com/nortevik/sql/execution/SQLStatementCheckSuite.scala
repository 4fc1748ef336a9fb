/*
 * Checks how SQLStatementCheck classifies plans that are parsed but not analysed. SHOW TABLES and
 * CREATE TABLE count as SQL commands and SELECT does not. SHOW TABLES is also not a staging
 * operation command.
 */
package com.nortevik.sql.execution

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

/** Which statements the runtime counts as SQL commands, parsed by a session's parser. */
class SQLStatementCheckSuite {

  /**
   * Uses the shared test session's parser.
   */
  private def parse(sql: String) =
    DatabricksTestSession.getOrCreate().sessionState.sqlParser.parsePlan(sql)

  @Test
  def commandsAreSqlCommandsAndQueriesAreNot(): Unit = {
    assertTrue(SQLStatementCheck.isSqlCommand(parse("SHOW TABLES")))
    assertTrue(SQLStatementCheck.isSqlCommand(parse("CREATE TABLE t (a INT) USING parquet")))
    assertFalse(SQLStatementCheck.isSqlCommand(parse("SELECT 1")))
    assertFalse(SQLStatementCheck.isStagingOperationCommand(parse("SHOW TABLES")))
  }
}
