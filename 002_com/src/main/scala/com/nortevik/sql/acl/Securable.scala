package com.nortevik.sql.acl

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}

/**
 * An object of the Hive metastore that table access control grants permissions on.
 */
trait Securable {
  /** The name of the securable in the three-level namespace of the managed catalog. */
  def v2SecurableName: String
}

/** The legacy catalog as a whole. */
case object Catalog extends Securable {
  override def v2SecurableName: String = "hive_metastore"
}

case object AnonymousFunction extends Securable {
  override def v2SecurableName: String = "ANONYMOUS FUNCTION"
}

case object AnyFile extends Securable {
  override def v2SecurableName: String = "ANY FILE"
}

case class Database(name: String) extends Securable {
  override def v2SecurableName: String = s"hive_metastore.$name"
}

object Database {
  /** The database `schema`; the legacy catalog is the only one, so `catalog` names no other. */
  def apply(schema: String, catalog: Option[String]): Database = Database(schema)
}

/** A securable that a database holds. */
trait DatabaseSecurable extends Securable {
  def database: String

  /** The database that holds it. */
  def parent_2: Option[Database] = Some(Database(database))

  def name: String

  override def v2SecurableName: String = s"hive_metastore.$database.$name"
}

case class Table(database: String, name: String) extends DatabaseSecurable

object Table {
  /** The table `identifier` names, in the current database when it names none. */
  def apply(identifier: TableIdentifier): Table = Table(
    identifier.database.getOrElse(SparkSession.active.catalog.currentDatabase), identifier.table)
}

case class Function(database: String, name: String) extends DatabaseSecurable {
  /** The function `identifier` names, in the current database when it names none. */
  def this(identifier: FunctionIdentifier) = this(
    identifier.database.getOrElse(SparkSession.active.catalog.currentDatabase),
    identifier.funcName)
}
