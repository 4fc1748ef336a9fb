package com.nortevik.sql.acl

/**
 * An object of the Hive metastore that table access control grants permissions on.
 */
trait Securable

case class Database(name: String) extends Securable

case class Table(database: String, name: String) extends Securable
