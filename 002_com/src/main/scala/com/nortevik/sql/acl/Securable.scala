package com.nortevik.sql.acl

/**
 * An object of the Hive metastore that table access control grants permissions on.
 */
trait Securable

case class Database(name: String) extends Securable

/** A securable that a database holds. */
trait DatabaseSecurable extends Securable {
  def database: String

  /** The database that holds it. */
  def parent_2: Option[Database] = Some(Database(database))
}

case class Table(database: String, name: String) extends DatabaseSecurable

case class Function(database: String, name: String) extends DatabaseSecurable
