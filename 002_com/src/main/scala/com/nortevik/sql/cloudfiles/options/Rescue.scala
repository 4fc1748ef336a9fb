package com.nortevik.sql.cloudfiles.options

case object Rescue extends SchemaEvolutionMode {
  /**
   * Already lowercase, so name and displayName are the same string.
   */
  override val name = "rescue"
  override val displayName: String = "rescue"
}
