package com.nortevik.sql.execution.command

import com.nortevik.sql.catalyst.catalog.RoutineLanguage

import org.apache.spark.sql.AnalysisExceptionEdge
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

/** A command that creates a user-defined function. */
trait CreateUserDefinedFunctionCommand extends LeafRunnableCommand

object CreateUserDefinedFunctionCommand {

  /** The prefix of the properties that keep the SQL settings a function was created with. */
  val SQL_CONFIG_PREFIX = "sqlConfig."

  /**
   * The SQL settings of the session that were set (not left at their defaults), as function
   * properties, so that the function body runs with them.
   */
  def sqlConfigsToProps(conf: SQLConf): Map[String, String] = {
    conf.getAllConfs.collect {
      case (key, value) if key.startsWith("spark.sql.") => (SQL_CONFIG_PREFIX + key, value)
    }
  }

  /** Parameters cannot be declared NOT NULL. */
  def checkParameterNotNull(
      param: StructType,
      paramText: String,
      language: RoutineLanguage): Unit = {
    param.fields.find(!_.nullable).foreach { field =>
      throw AnalysisExceptionEdge(
        s"Cannot specify NOT NULL on ${language.name} function parameter `${field.name}`: " +
          paramText)
    }
  }

  /** Parameter names must differ, as the session resolver compares them. */
  def checkParameterNameDuplication(
      param: StructType,
      conf: SQLConf,
      name: FunctionIdentifier): Unit = {
    val names = param.fieldNames
    names.indices.foreach { i =>
      if (names.take(i).exists(conf.resolver(_, names(i)))) {
        throw AnalysisExceptionEdge(
          s"Duplicate parameter name `${names(i)}` in the definition of function $name")
      }
    }
  }
}
