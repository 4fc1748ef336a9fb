/*
 * Builds a per-user context from a map of custom handler properties. The user id and name are
 * required, while the token and the API URL are optional.
 */
package com.nortevik.service
import com.nortevik.sql.acl.TokenConf

case class SparkServiceUserContext(
    userId: Long,
    userName: String,
    tokenOpt: Option[String],
    webappApiUrlOpt: Option[String],
    extraProperties: Map[String, String])

object SparkServiceUserContext {
  val USER_CONTEXT_MISSING: String = "User information is missing in the dbconnect request, " +
    "please check whether your platform version is greater than 3.20 or contact databricks" +
    " support if the problem persist."



  /**
   * A missing id or name key throws IllegalStateException with USER_CONTEXT_MISSING. An id that is
   * present but not numeric makes toLong throw NumberFormatException.
   */
  def apply(
    customHandlerProperties: Map[String, String]): SparkServiceUserContext = {

    val userId = customHandlerProperties.get(TokenConf.USER_ID)
      .getOrElse(throw new IllegalStateException(USER_CONTEXT_MISSING)).toLong

    val userName = customHandlerProperties.get(TokenConf.USER_NAME)
      .getOrElse(throw new IllegalStateException(USER_CONTEXT_MISSING))

    // Prefer the non-UC token when it is present and non-empty
    val tokenOpt = if (customHandlerProperties.get(TokenConf.NON_UC_TOKEN_KEY).exists(_.nonEmpty)) {
      customHandlerProperties.get(TokenConf.NON_UC_TOKEN_KEY)
    } else customHandlerProperties.get(TokenConf.TOKEN_KEY)

    // There is no fallback for this key, so an absent URL leaves webappApiUrlOpt as None.
    val apiUrlOpt = customHandlerProperties.get("spark.databricks.api.url")

    // The full input map is kept as extraProperties, including the keys already read above.
    SparkServiceUserContext(userId, userName, tokenOpt, apiUrlOpt, customHandlerProperties)
  }
}
