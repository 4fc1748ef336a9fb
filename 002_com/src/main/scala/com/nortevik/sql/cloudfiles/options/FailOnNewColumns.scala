package com.nortevik.sql.cloudfiles.options

case object FailOnNewColumns extends SchemaEvolutionMode {
  /**
   * name is displayName lowercased, e.g. "failOnNewColumns" becomes "failonnewcolumns"; keep both
   * in step.
   */
  override val name = "failonnewcolumns"
  override val displayName: String = "failOnNewColumns"
}
