/*
 * Pairs the in-memory catalog with listings filtered by the current user's ACL privileges.
 */
package com.nortevik.sql.acl

import org.apache.hadoop.conf.Configuration
import org.apache.spark.SparkConf
import org.apache.spark.sql.catalyst.catalog.InMemoryCatalog

/**
 * Mixing the trait in last lets its super calls reach InMemoryCatalog's listings.
 */
class SecuredInMemoryCatalog(
  protected val conf: SparkConf,
  hadoopConfig: Configuration,
  protected val aclClient: AclClient)
  extends InMemoryCatalog(conf, hadoopConfig) with SecuredExternalCatalog
