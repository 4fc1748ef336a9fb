package com.nortevik.sql.managedcatalog.dependency

/** An object that a view or function depends on. */
trait Dependency

/** The objects that a view or function depends on, as they are kept with its metadata. */
case class DependencyList(deps: Set[Dependency])
