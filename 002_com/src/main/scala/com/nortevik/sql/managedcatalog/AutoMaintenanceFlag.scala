package com.nortevik.sql.managedcatalog

/**
 * The predictive optimization setting of a catalog, schema or table: "ENABLE", "DISABLE" or
 * "INHERIT".
 */
case class AutoMaintenanceFlag(flag: String)

/**
 * The predictive optimization setting in force for an object, and the object it is inherited
 * from when the object's own setting is "INHERIT".
 */
case class EffectiveAutoMaintenanceFlag(
    flag: AutoMaintenanceFlag,
    inheritedFromName: Option[String] = None)
