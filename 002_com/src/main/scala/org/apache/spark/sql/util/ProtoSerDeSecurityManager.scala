package org.apache.spark.sql.util

import org.apache.spark.SparkConf

/**
 * Decides which classes and lambdas the proto deserializer may bring back. Each check throws when
 * the name is not allowed.
 */
trait ProtoSerDeSecurityManager {
  def checkClassNameInternal(className: String): Unit

  def checkLambda(lambda: SparkServiceSerializedLambda): Unit
}

object ProtoSerDeSecurityManager {
  /** The allowlists named in conf, or the built-in ones. */
  def fromConf(conf: SparkConf): ProtoSerDeSecurityManager = new ProtoSerDeSecurityManagerImpl(conf)
}
