package com.nortevik.sql.acl

import com.nortevik.sql.DatabricksStaticSQLConf

import org.apache.spark.SparkConf
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * Builds the client of a table access control service. The class that
 * `spark.databricks.acl.provider` names implements it, with a no-argument constructor.
 */
trait AclProvider {
  def client(conf: SparkConf): AclClient
}

object AclProvider {

  /**
   * The client of the provider that the conf names. Without a provider there is no service to
   * reach, so this throws IllegalArgumentException.
   */
  def client(conf: SparkConf): AclClient = {
    val className = conf.get(DatabricksStaticSQLConf.ACL_PROVIDER).getOrElse {
      throw new IllegalArgumentException(
        s"${DatabricksStaticSQLConf.ACL_PROVIDER.key} names no access control provider")
    }
    Utils.classForName[AclProvider](className)
      .getDeclaredConstructor()
      .newInstance()
      .client(conf)
  }
}
