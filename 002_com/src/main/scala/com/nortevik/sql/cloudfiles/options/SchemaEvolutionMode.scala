package com.nortevik.sql.cloudfiles.options

/**
 * name is compared with a lowercased option value, so it must be lowercase to match.
 */
sealed trait SchemaEvolutionMode { def name: String; def displayName: String }
