package org.apache.spark.sql.util

import java.io.InputStream

import scala.io.Source

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}

import org.apache.spark.{SparkConf, SparkRuntimeException, SparkSecurityException}
import org.apache.spark.util.Utils

class ProtoSerDeSecurityManagerImpl(
    allowedClasses: Set[String],
    allowedLambdas: Set[String]) extends ProtoSerDeSecurityManager {

  /**
   * A configured list path replaces the built-in one rather than adding to it.
   */
  def this(conf: SparkConf) = {
    this(
      ProtoSerDeSecurityManagerImpl.classResourceCache.get(
        conf.get(com.nortevik.sql.DatabricksSQLConf.SPARK_SERVICE_PROTO_SECURITY_MANAGER_ALLOWED_CLASS_LIST)
          .getOrElse(ProtoSerDeSecurityManagerImpl.DBCONNECT_ALLOWLIST)),
      ProtoSerDeSecurityManagerImpl.lambdaResourceCache.get(
        conf.get(com.nortevik.sql.DatabricksSQLConf.SPARK_SERVICE_PROTO_SECURITY_MANAGER_ALLOWED_LAMBDA_LIST)
          .getOrElse(ProtoSerDeSecurityManagerImpl.DBCONNECT_LAMBDA_ALLOWLIST)))
  }

  override def checkClassNameInternal(className: String): Unit = {
    // Only exact fully qualified names pass. There is no prefix or package matching.
    if (!allowedClasses.contains(className)) {
      throw new SparkSecurityException(
        "_LEGACY_ERROR_TEMP_DBR_0234",
        Map("className" -> s"$className"))
    }
  }

  override def checkLambda(lambda: SparkServiceSerializedLambda): Unit = {
    // The match is an exact string comparison against the stored line, with no normalisation of
    // spacing or case.
    if (!allowedLambdas.contains(lambda.toLine)) {
      throw new SparkSecurityException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0125",
        messageParameters = Map("lambda" -> s"${lambda.toLine}"))
    }
  }
}

object ProtoSerDeSecurityManagerImpl {
  // The syntax for the class allowlist file is a sequence of lines, each line being one of:
  // - empty string. in this case it will be skipped, and not explicitly allow or disallow anything.
  // - "#" followed by anything. this line is ignored and treated as a comment.
  // - "class ${CLASSNAME}" where ${CLASSNAME} is a fully qualified class name. in this case the class
  // corresponding to ${CLASSNAME} will be allowed.
  // Any other syntax in a line is explicitly disallowed, and will cause loading the allowlist to fail.

  val DBCONNECT_ALLOWLIST =
    "/protoallowlist/DBConnectAllowlistForPassthrough.txt"

  // Caches the parsed class allowlist per resource path.
  val classResourceCache: LoadingCache[String, Set[String]] =
    // The cache has no size limit or expiry, so each resource path is parsed once and then kept. A
    // load that throws is not cached and will be retried on the next get.
    CacheBuilder.newBuilder().build(new CacheLoader[String, Set[String]]() {
      override def load(k: String) = {
        getAllowedClassListForConf(k)
      }
    })

  def getAllowedClassListForConf(resourcePath: String): Set[String] = {
    Utils.tryWithResource(this.getClass.getResourceAsStream(resourcePath)) { input: InputStream =>
      // toSet forces the lazy line iterator while the stream is still open, before tryWithResource
      // closes it.
      Source
        .fromInputStream(input)
        .getLines()
        .map(_.trim)
        .filter(_.nonEmpty)
        .filterNot(_.startsWith("#"))
        .map(str => {
                  // Fields are split on a single space, so "class  Foo" (two spaces) gives three
                  // fields and fails to load.
                  str.split(" ") match {
                    case Array(s, className) if "class".equals(s) => className
                    case _ => throw new SparkRuntimeException(
                      "_LEGACY_ERROR_TEMP_DBR_0172",
                      Map("resourcePath" -> s"$resourcePath", "str" -> s"$str"))
                  }})
        .toSet
    }
  }

  val DBCONNECT_LAMBDA_ALLOWLIST =
    "/protoallowlist/DBConnectLambdaAllowlistForPassthrough.txt"

  // Caches the parsed lambda allowlist per resource path.
  val lambdaResourceCache: LoadingCache[String, Set[String]] =
    CacheBuilder.newBuilder().build(new CacheLoader[String, Set[String]]() {
      override def load(k: String) = {
        getAllowedLambdaListForConf(k)
      }
    })

  /**
   * Unlike class lines, lambda lines are not trimmed, so each line is stored verbatim. Stray
   * leading or trailing spaces therefore keep it from ever matching a lambda's toLine.
   */
  def getAllowedLambdaListForConf(resourcePath: String): Set[String] = {
    Utils.tryWithResource(this.getClass.getResourceAsStream(resourcePath)) { input: InputStream =>
      Source
        .fromInputStream(input)
        .getLines()
        .filter(_.nonEmpty)
        .filterNot(_.startsWith("#"))
        .map(str => {
               // Each lambda line must consist of exactly 8 space-separated fields.
               str match {
                 case line if line.split(" ").length == 8 => line
                 case _ => throw new SparkRuntimeException(
                   "_LEGACY_ERROR_TEMP_DBR_0173",
                   Map("resourcePath" -> s"$resourcePath", "str" -> s"$str"))
               }})
        .toSet
    }
  }
}
