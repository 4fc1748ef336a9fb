package com.nortevik.sql.managedcatalog

import java.util.UUID

import com.nortevik.sql.catalyst.catalog.RoutineLanguage
import com.nortevik.sql.managedcatalog.dependency.Dependency
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * Representation of a function's metadata.
 *
 * @param functionId The unique ID of the function
 * @param name The name of the function
 * @param catalogName Name of the catalog that contain the function.
 * @param schemaName Name of the schema that contains the function.
 * @param inputParam Structure of the input parameters.
 * @param returnType If left, scalar type. If right, table schema.
 * @param routineDefinition Function body.
 * @param routineDependencies A list of objects that the function depends on.
 * @param language The language of the routine.
 * @param isDeterministic true if the function is deterministic.
 * @param containsSQL true if the function contains SQL statement.
 * @param sqlPath Exhaustive inclusion of the dependencies in a serialized manner.
 * @param comment User provided free-form text description.
 * @param properties A map of key-value properties attached to the function.
 * @param fullName Full three-level name of the function: catalogName.schemaName.name
 * @param owner Username of current owner of the function.
 * @param createdAt Time at which this function was created, in epoch milliseconds.
 * @param createdBy Username of function creator.
 * @param updatedAt Time at which this function was last modified, in epoch milliseconds.
 * @param updatedBy Username of user who last modified the function.
 * @param privileges All privileges defined on this function.
 */
case class FunctionInfo(
  functionId: UUID,
  name: String,
  catalogName: String,
  schemaName: String,
  inputParam: Option[StructType],
  returnType: Either[DataType, StructType],
  routineDefinition: String,
  routineDependencies: Set[Dependency],
  language: RoutineLanguage,
  isDeterministic: Boolean,
  containsSQL: Boolean,
  sqlPath: Option[String] = None,
  comment: Option[String] = None,
  properties: Map[String, String],
  fullName: String,
  owner: String,
  privileges: Seq[Privilege],
  createdAt: Long,
  createdBy: String,
  updatedAt: Long,
  updatedBy: String
)
