package com.nortevik.unity

import java.util.UUID

/**
 * The resource through which a table is reached, when it is read on behalf of a view or a
 * function rather than directly.
 */
sealed trait DependentId {
  def id: UUID
}

/** The table is read through the view with this id. */
case class ViewDependentId(id: UUID) extends DependentId

/** The table is read through the function with this id. */
case class FunctionDependentId(id: UUID) extends DependentId
