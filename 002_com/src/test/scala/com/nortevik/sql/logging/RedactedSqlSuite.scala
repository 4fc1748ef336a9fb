/*
 * Tests RedactedSql.tryRedactSql. With no max length set it returns None. With one set, each
 * literal is masked in place at the same length, for example 'abc' as 'XXX' and 12 as 11. A
 * comment opener inside quotes is masked as part of the literal, and text that does not parse
 * comes back as its parse error without the literal.
 */
package com.nortevik.sql.logging

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.internal.SQLConf

import com.nortevik.sql.DatabricksSQLConf

/**
 * Literals in SQL text are redacted in place, keeping the text's length, once a maximum length
 * of the logged text is set.
 */
class RedactedSqlSuite {

  @Test
  def literalsAreRedacted(): Unit = {
    val conf = new SQLConf
    assertEquals(None, RedactedSql.tryRedactSql("SELECT 1", conf))
    conf.setConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_REDACTED_SQL_MAX_LENGTH, 1000)
    val sql = "SELECT * FROM t WHERE a = 'abc' AND b = 12"
    val redacted = RedactedSql.tryRedactSql(sql, conf)
    // Only the literals change, so both strings are 42 characters long.
    assertEquals(Some("SELECT * FROM t WHERE a = 'XXX' AND b = 11"), redacted)
    assertEquals(sql.length, redacted.get.length)
  }

  @Test
  def aCommentOpenerInsideALiteralIsNotAComment(): Unit = {
    val conf = new SQLConf
    conf.setConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_REDACTED_SQL_MAX_LENGTH, 1000)
    assertEquals(Some("SELECT * FROM t WHERE a = 'XX' AND b = 11"),
      RedactedSql.tryRedactSql("SELECT * FROM t WHERE a = '/*' AND b = 12", conf))
  }

  @Test
  def aQueryThatDoesNotParseLogsNoLiteral(): Unit = {
    val conf = new SQLConf
    conf.setConf(DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_REDACTED_SQL_MAX_LENGTH, 10000)
    // The text ends after AND, so parsing fails. The result holds the ParseException, and the
    // literal 'secret' must not appear in it.
    val logged = RedactedSql.tryRedactSql("SELECT * FROM t WHERE a = 'secret' AND", conf).get
    assertTrue(logged.contains("ParseException"), logged)
    assertFalse(logged.contains("secret"), logged)
  }
}
