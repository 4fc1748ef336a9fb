// Stand-in for the private Spark fork, which added `credentialRedactor` to SparkEnv: the redactor
// of credentials in configuration values sent out of the driver. Callers outside Spark's packages
// import `org.apache.spark.SparkEnvEdge._`.
package org.apache.spark

import org.apache.spark.internal.config.STRING_REDACTION_PATTERN
import org.apache.spark.util.Utils

object SparkEnvEdge {

  /** Redacts the parts of a value that match `spark.redaction.string.regex`. */
  class CredentialRedactor(conf: SparkConf) {
    def redact(value: String): String = Utils.redact(conf.get(STRING_REDACTION_PATTERN), value)
  }

  implicit class SparkEnvEdgeOps(env: SparkEnv) {
    def credentialRedactor: CredentialRedactor = new CredentialRedactor(env.conf)
  }
}
