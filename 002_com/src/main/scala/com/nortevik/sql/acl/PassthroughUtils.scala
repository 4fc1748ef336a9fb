/*
 * Stores credentials that arrive as request properties in Spark's CredentialContext and returns
 * the UUIDs of the entries it stored. putCredsInCredentialContext reads the property map in fixed
 * stages: API tokens, then OAuth storage tokens with an expiry, then Azure placeholder tokens when
 * no OAuth token arrived, then per-role AWS keys parsed from JSON. Every stage prepends to one
 * shared list, so the result is newest-first. parseHeaderToPropertiesConf is a separate helper
 * that turns a comma-separated mapping string into a header-to-property map.
 */
package com.nortevik.sql.acl

import com.nortevik.spark.util.CloudUtils
import com.nortevik.sql.util.JsonUtils

import org.apache.spark.SparkConf
import org.apache.spark.api.python.PythonSecurityUtils
import org.apache.spark.credentials.CredentialContext
import org.apache.spark.internal.Logging

object PassthroughUtils extends Logging {

  /**
   * Parses the given headerToPropertiesMappingConf into a Map.
   *   "header1,header2:property2" -> (header1 -> header1, header2 -> property2)
   */
  def parseHeaderToPropertiesConf(
      mappingConf: String): Map[String, String] = {
    // The limit of 2 keeps any later colons in the property, so "h:a:b" gives h -> "a:b". When a
    // header repeats, toMap keeps its last mapping. An empty string yields Map("" -> "").
    mappingConf.split(",").map { prop =>
      val headerProp = prop.split(":", 2)
      val header = headerProp(0)
      val property = if (headerProp.length > 1) headerProp(1) else header
      header -> property
    }.toMap
  }

  def putCredsInCredentialContext(
      conf: SparkConf,
      props: Map[String, String]): List[String] = {
    var credentialUuids: List[String] = Nil
    // This is computed before either token is stored, so the TOKEN_KEY branch below can choose its
    // slot.
    val nonUcTokenPresent =
      props.get(TokenConf.NON_UC_TOKEN_KEY).exists(k => !k.isEmpty)
    // Add a token for vanilla Hive.
    props.get(TokenConf.NON_UC_TOKEN_KEY).foreach { nonUcToken =>
      if (!nonUcToken.isEmpty) {
        val uuid = CredentialContext.putCredential(
          CredentialContext.INHERITED_PROPERTY_DATABRICKS_API_TOKEN,
          nonUcToken
        )
        credentialUuids = uuid :: credentialUuids
      }
    }
    // Put the received token into UC only if the vanilla hive token is present.
    props.get(TokenConf.TOKEN_KEY).foreach { maybeUcToken =>
      if (!maybeUcToken.isEmpty) {
        // When both tokens are present, TOKEN_KEY goes to the UC slot and NON_UC_TOKEN_KEY to the
        // regular slot. When TOKEN_KEY is alone, it takes the regular slot.
        if (nonUcTokenPresent) {
          val maybeUcUuid = CredentialContext.putCredential(
            CredentialContext.INHERITED_PROPERTY_DATABRICKS_UC_API_TOKEN,
            maybeUcToken
          )
          credentialUuids = maybeUcUuid :: credentialUuids
        } else {
          // Treat the token as a regular Hive one.
          val nonUcUuid = CredentialContext.putCredential(
            CredentialContext.INHERITED_PROPERTY_DATABRICKS_API_TOKEN,
            maybeUcToken
          )
          credentialUuids = nonUcUuid :: credentialUuids
        }
      }
    }
    // Expire in 55 mins
    val eol = System.currentTimeMillis() + 60L * 55 * 1000

    val headerToCredentialKey: Map[String, String] = Map(
      TokenConf.ADLS_GEN1_KEY -> CredentialContext.INHERITED_PROPERTY_ADLS_TOKEN,
      TokenConf.ADLS_GEN2_KEY -> CredentialContext.INHERITED_PROPERTY_ADLS_GEN2_TOKEN,
      TokenConf.SYNAPSE_KEY -> CredentialContext.INHERITED_PROPERTY_SYNAPSE_TOKEN
    )

    // This is set only when at least one of the three headers carries a non-empty token. An empty
    // value counts as absent.
    var oauthTokenReceived = false
    headerToCredentialKey.foreach {
      case (headerKey, credentialKey) =>
        props.get(headerKey).foreach { token =>
          if (token.length > 0) {
            val uuid = CredentialContext.putCredential(credentialKey, token, eol)
            credentialUuids = uuid :: credentialUuids
            oauthTokenReceived |= true
          }
        }
    }

    // If oauth token is needed but not received from the client and this is running on Azure,
    // put fake credentials in the credential context.
    if (PythonSecurityUtils.isPassthroughNeeded(conf) && !oauthTokenReceived && CloudUtils.isAzure(
        conf
      )) {
      // This prefers a non-empty NON_UC_TOKEN_KEY and otherwise falls back to TOKEN_KEY. If
      // TOKEN_KEY is missing, the foreach below stores nothing.
      val keyToUse =
        if (props.get(TokenConf.NON_UC_TOKEN_KEY).exists(_.nonEmpty)) { // This is a standard hive token.
          TokenConf.NON_UC_TOKEN_KEY
        } else {
          // This is a unity catalog token.
          TokenConf.TOKEN_KEY
        }
      props.get(keyToUse).foreach { token =>
        headerToCredentialKey.foreach {
          case (_, credentialKey) =>
            val fakeCred =
              // Each placeholder is the token with the credential key appended, so the three
              // stored values differ. Each one is stored with eol 1, an epoch-millisecond time
              // long past.
              token + credentialKey // something associated with the token
            val uuid = CredentialContext.putCredential(
              credentialKey,
              fakeCred,
              1 // a fake one
            )
            credentialUuids = uuid :: credentialUuids
        }
      }
    }

    props.get(TokenConf.AWS_CREDS_KEY).foreach { awsCredJson =>
      try {
        // A map of (role arn -> aws credentials)
        val awsCredMap = JsonUtils.fromJson[Map[String, Map[String, String]]](awsCredJson)
        awsCredMap.foreach {
          case (role, creds) =>
            val accessKeyKey = AwsCredentialContextTokenProvider.getAccessKeyKey(role)
            val secretKeyKey = AwsCredentialContextTokenProvider.getSecretKeyKey(role)
            val sessionKeyKey = AwsCredentialContextTokenProvider.getSessionTokenKey(role)
            val accessUuid = CredentialContext.putCredential(
              accessKeyKey,
              creds("accessKey")
            )
            val secretUuid = CredentialContext.putCredential(
              secretKeyKey,
              creds("secretKey")
            )
            val sessionUuid = CredentialContext.putCredential(
              sessionKeyKey,
              creds("sessionToken")
            )
            credentialUuids = accessUuid :: secretUuid :: sessionUuid :: credentialUuids
        }
      } catch {
        case scala.util.control.NonFatal(e) =>
          // Only the JSON length is logged, so the credential contents stay out of the log.
          logError(s"Error deserializing AWS credential information. The size of the json was " +
            s"${awsCredJson.length}", e)
      }
    }

    // There is one UUID per stored credential, with the last one stored first.
    credentialUuids
  }
}
