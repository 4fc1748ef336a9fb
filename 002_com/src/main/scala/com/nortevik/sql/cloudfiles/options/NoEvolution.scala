package com.nortevik.sql.cloudfiles.options

case object NoEvolution extends SchemaEvolutionMode {
  /**
   * Spelled "none", not the object's name; name and displayName match.
   */
  override val name = "none"
  override val displayName: String = "none"
}
