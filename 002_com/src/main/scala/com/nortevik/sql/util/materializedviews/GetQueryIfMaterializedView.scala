package com.nortevik.sql.util.materializedviews

object GetQueryIfMaterializedView {

  /**
   * Separates, in a materialization name, the name of the materialized view's query from the JSON
   * map of the versions of the tables it read, e.g. `q__INPUT_VERSIONS__{"/src":3}`. It is split
   * on as a regular expression, so it holds no regex metacharacters.
   */
  val MAT_INPUT_VERSION_SEPARATOR = "__INPUT_VERSIONS__"
}
