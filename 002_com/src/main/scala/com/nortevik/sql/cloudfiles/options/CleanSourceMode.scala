/*
 * The two cleanSource modes, each carrying its uppercase option value.
 */
package com.nortevik.sql.cloudfiles.options

sealed trait CleanSourceMode { def name: String }
case object OffMode extends CleanSourceMode { val name = "OFF" }
case object DeleteMode extends CleanSourceMode { val name = "DELETE" }
