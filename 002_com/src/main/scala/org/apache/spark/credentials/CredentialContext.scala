package org.apache.spark.credentials

import java.util.{Properties, UUID}
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._

/**
 * Credentials of the user that runs the current request. A credential is kept under a fresh id
 * until it is removed; the id is set as an inheritable local property of the active SparkContext
 * (named by the credential key under `CREDENTIAL_PROPERTY_PREFIX`), so the jobs that the request
 * starts find it.
 */
object CredentialContext {

  /** The prefix of the local properties that hold credential ids and inherited properties. */
  val CREDENTIAL_PROPERTY_PREFIX = "spark.databricks.credential."

  val INHERITED_PROPERTY_DATABRICKS_API_TOKEN = CREDENTIAL_PROPERTY_PREFIX + "apiToken"
  val INHERITED_PROPERTY_DATABRICKS_UC_API_TOKEN = CREDENTIAL_PROPERTY_PREFIX + "ucApiToken"
  val INHERITED_PROPERTY_ADLS_TOKEN = CREDENTIAL_PROPERTY_PREFIX + "adlsToken"
  val INHERITED_PROPERTY_ADLS_GEN2_TOKEN = CREDENTIAL_PROPERTY_PREFIX + "adlsGen2Token"
  val INHERITED_PROPERTY_SYNAPSE_TOKEN = CREDENTIAL_PROPERTY_PREFIX + "synapseToken"
  val INHERITED_PROPERTY_IAM_ROLE_KEY = CREDENTIAL_PROPERTY_PREFIX + "iamRole"

  /** Credential id -> (key, value, end of life in epoch millis). */
  private val credentials = new ConcurrentHashMap[String, (String, String, Long)]()

  /** Stores `value` under `key` until `eol` and returns its id. */
  def putCredential(key: String, value: String, eol: Long = Long.MaxValue): String = {
    val uuid = UUID.randomUUID().toString
    credentials.put(uuid, (key, value, eol))
    putInheritedProperty(key, uuid)
    uuid
  }

  /** Sets `key` as a local property inherited by the jobs and threads of the current thread. */
  def putInheritedProperty(key: String, value: String): Unit = {
    SparkContext.getActive.foreach(_.setLocalProperty(key, value))
  }

  /** Drops the credentials with the given ids. */
  def removeCredentials(uuids: Seq[String]): Unit = {
    uuids.foreach { uuid =>
      Option(credentials.remove(uuid)).foreach { case (key, _, _) =>
        SparkContext.getActive.foreach { sc =>
          if (sc.getLocalProperty(key) == uuid) sc.setLocalProperty(key, null)
        }
      }
    }
  }

  /** The credential properties among `props`. */
  def getCredentialKeys(props: Properties): Set[String] = {
    props.stringPropertyNames().asScala.filter(_.startsWith(CREDENTIAL_PROPERTY_PREFIX)).toSet
  }
}
