/*
 * Builds a user context from a property map and checks the field each key feeds: the user id
 * parsed to a Long, the name, the token, the API URL, and the whole map kept as extra properties.
 * A missing id or name throws IllegalStateException.
 */
package com.nortevik.service

import com.nortevik.sql.acl.TokenConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The user context of a request comes from the properties mapped from its headers.
 */
class SparkServiceUserContextSuite {

  @Test
  def readsTheUserAndPrefersTheNonUcToken(): Unit = {
    val props = Map(
      TokenConf.USER_ID -> "7",
      TokenConf.USER_NAME -> "u",
      TokenConf.TOKEN_KEY -> "uc",
      TokenConf.NON_UC_TOKEN_KEY -> "t",
      "spark.databricks.api.url" -> "http://127.0.0.1:1")
    val ctx = SparkServiceUserContext(props)
    assertEquals(7L, ctx.userId)
    assertEquals("u", ctx.userName)
    // The non-UC token key wins over the token key when both are set.
    assertEquals(Some("t"), ctx.tokenOpt)
    assertEquals(Some("http://127.0.0.1:1"), ctx.webappApiUrlOpt)
    assertEquals(props, ctx.extraProperties)
  }

  @Test
  def anEmptyNonUcTokenFallsBackToTheToken(): Unit = {
    // An empty string counts as unset, so the token key is used instead.
    val ctx = SparkServiceUserContext(Map(
      TokenConf.USER_ID -> "7", TokenConf.USER_NAME -> "u",
      TokenConf.TOKEN_KEY -> "uc", TokenConf.NON_UC_TOKEN_KEY -> ""))
    assertEquals(Some("uc"), ctx.tokenOpt)
  }

  @Test
  def aMissingUserIsRefused(): Unit = {
    assertThrows(classOf[IllegalStateException],
      () => SparkServiceUserContext(Map(TokenConf.USER_NAME -> "u")))
    assertThrows(classOf[IllegalStateException],
      () => SparkServiceUserContext(Map(TokenConf.USER_ID -> "7")))
  }
}
