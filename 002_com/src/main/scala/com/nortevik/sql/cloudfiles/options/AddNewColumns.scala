package com.nortevik.sql.cloudfiles.options

case object AddNewColumns extends SchemaEvolutionMode {
  /**
   * Lowercased displayName: "addNewColumns" gives "addnewcolumns"; change both values together.
   */
  override val name = "addnewcolumns"
  override val displayName: String = "addNewColumns"
}
