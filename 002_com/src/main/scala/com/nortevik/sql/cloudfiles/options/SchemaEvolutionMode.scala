/*
 * Schema evolution modes: name is the lowercase token matched against the lowercased user option,
 * while displayName keeps the mixed-case spelling.
 */
package com.nortevik.sql.cloudfiles.options

sealed trait SchemaEvolutionMode { def name: String; def displayName: String }

case object AddNewColumns extends SchemaEvolutionMode {
  override val name = "addnewcolumns"
  override val displayName: String = "addNewColumns"
}

case object FailOnNewColumns extends SchemaEvolutionMode {
  override val name = "failonnewcolumns"
  override val displayName: String = "failOnNewColumns"
}

case object NoEvolution extends SchemaEvolutionMode {
  /**
   * The option value "none" selects this mode; it is also the default when evolution cannot apply.
   */
  override val name = "none"
  override val displayName: String = "none"
}

case object Rescue extends SchemaEvolutionMode {
  override val name = "rescue"
  override val displayName: String = "rescue"
}
