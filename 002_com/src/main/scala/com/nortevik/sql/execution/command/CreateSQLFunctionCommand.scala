package com.nortevik.sql.execution.command

import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LeafCommand

/**
 * CREATE [OR REPLACE] [TEMPORARY] FUNCTION [IF NOT EXISTS] name(params) RETURNS type RETURN body:
 * a function written in SQL, whose body is an expression (`exprText`) or a query (`queryText`),
 * kept in the session when temporary and in the catalog otherwise.
 *
 * @param inputParamText the parameter list as written
 * @param returnTypeText the return type (a table schema for a table function) as written
 * @param isDeterministic the declared determinism, if any
 * @param containsSQL the declared SQL data access, if any
 */
case class CreateSQLFunctionCommand(
    name: FunctionIdentifier,
    inputParamText: Option[String],
    returnTypeText: String,
    exprText: Option[String],
    queryText: Option[String],
    comment: Option[String],
    isDeterministic: Option[Boolean],
    containsSQL: Option[Boolean],
    isTableFunc: Boolean,
    isTemp: Boolean,
    ignoreIfExists: Boolean,
    replace: Boolean) extends LeafCommand
