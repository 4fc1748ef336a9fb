package com.nortevik.sql.managedcatalog.dependency

import com.nortevik.sql.managedcatalog.TableSecurable

/** Dependencies on table or view. */
case class TableDependency(table: TableSecurable) extends Dependency {
  /**
   * Prints the same text as the wrapped table securable.
   */
  override def toString: String = table.toString
}
