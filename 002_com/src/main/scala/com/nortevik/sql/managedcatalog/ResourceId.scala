package com.nortevik.sql.managedcatalog

import java.util.UUID

/**
 * The id of a catalog resource that a query reads through, such as the view or function whose
 * body it expands.
 */
sealed trait ResourceId {
  def uuid: UUID
}

/** The id of a table or view. */
case class TableId(uuid: UUID) extends ResourceId

/** The id of a function. */
case class FunctionId(uuid: UUID) extends ResourceId
