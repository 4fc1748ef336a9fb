package com.nortevik.sql.optimizer.statsEstimation

import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Cast, Expression}

object CastedAttributeReference {

  /**
   * Matches an attribute reference, possibly wrapped in casts that only up-cast it.
   */
  def unapply(e: Expression): Option[AttributeReference] =
    e match {
      case a: AttributeReference => Some(a)
      case c: Cast =>
        val expr = c.child
        unapply(expr) match {
          // Nested casts are unwrapped recursively, and every layer must up-cast from its own
          // child type, otherwise nothing matches.
          case Some(child) if Cast.canUpCast(expr.dataType, c.dataType) => Some(child)
          case _ => None
        }
      case _ => None
    }
}
