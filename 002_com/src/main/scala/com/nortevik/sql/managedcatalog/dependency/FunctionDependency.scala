/*
 * Wraps a function securable as a dependency that prints as the function itself.
 */
package com.nortevik.sql.managedcatalog.dependency

import com.nortevik.sql.managedcatalog.FunctionSecurable

/** Dependencies on function. */
case class FunctionDependency(function: FunctionSecurable) extends Dependency {
  override def toString: String = function.toString
}
