package com.nortevik.sql.acl

/**
 * Names of the properties that carry a request's user and credentials, as set from the request
 * headers (`spark.hadoop.spark.driverproxy.customHeadersToProperties`) or as local properties.
 */
object TokenConf {

  /** The id and name of the user that sent the request. */
  val USER_ID = "spark.databricks.userId"
  val USER_NAME = "spark.databricks.userName"

  /** The API token of the user; on a Unity Catalog cluster, the catalog token. */
  val TOKEN_KEY = "spark.databricks.token"

  /** The API token of the user for the Hive metastore, beside the catalog token. */
  val NON_UC_TOKEN_KEY = "spark.databricks.non.uc.token"

  /** The OAuth tokens of the user for ADLS Gen1, ADLS Gen2 and Synapse. */
  val ADLS_GEN1_KEY = "spark.databricks.adls.gen1.token"
  val ADLS_GEN2_KEY = "spark.databricks.adls.gen2.token"
  val SYNAPSE_KEY = "spark.databricks.synapse.token"

  /** The AWS credentials of the user, as JSON: role arn -> accessKey, secretKey, sessionToken. */
  val AWS_CREDS_KEY = "spark.databricks.aws.creds"
}
