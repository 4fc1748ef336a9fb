package com.nortevik.sql.catalyst.catalog

import com.nortevik.sql.managedcatalog.dependency.DependencyList

import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * A function created with CREATE FUNCTION ... in SQL: a scalar function's body is an expression
 * (`exprText`), a table function's body a query (`queryText`); the two are mutually exclusive.
 * The return type is a data type for scalar functions and the returned columns for table
 * functions.
 */
case class SQLFunction(
    name: FunctionIdentifier,
    inputParam: Option[StructType],
    returnType: Either[DataType, StructType],
    exprText: Option[String],
    queryText: Option[String],
    comment: Option[String],
    deterministic: Option[Boolean],
    containsSQL: Option[Boolean],
    isTableFunc: Boolean,
    properties: Map[String, String],
    owner: Option[String] = None,
    createTimeUTC: Long = System.currentTimeMillis(),
    dependencies: Option[DependencyList] = None,
    extraProperties: Map[String, String] = Map.empty) extends UserDefinedFunction {

  def language: RoutineLanguage = LanguageSQL
}

object SQLFunction {

  /** The extra property that carries the catalog service's id of the function. */
  val UNITY_CATALOG_RESOURCE_ID = "unityCatalog.resourceId"
}
