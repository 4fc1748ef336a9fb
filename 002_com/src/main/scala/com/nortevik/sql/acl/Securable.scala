package com.nortevik.sql.acl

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

/** A securable that a database holds. */
trait DatabaseSecurable extends Securable {
  def database: String

  /** The database that holds it. */
  def parent_2: Option[Database] = Some(Database(database))

  def name: String

  override def v2SecurableName: String = s"hive_metastore.$database.$name"
}

case class Table(database: String, name: String) extends DatabaseSecurable

case class Function(database: String, name: String) extends DatabaseSecurable
