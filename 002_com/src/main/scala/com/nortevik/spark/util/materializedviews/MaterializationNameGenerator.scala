package com.nortevik.spark.util.materializedviews

/**
 * What maintains materializations and names them: a materialization name is the name of the
 * query followed by the versions of the tables it read (see
 * `GetQueryIfMaterializedView.MAT_INPUT_VERSION_SEPARATOR`).
 */
trait MaterializationNameGenerator
