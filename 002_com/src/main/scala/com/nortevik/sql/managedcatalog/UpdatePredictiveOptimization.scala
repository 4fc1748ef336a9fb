/*
 * A CatalogChange case class holding one AutoMaintenanceFlag, with value-based equality.
 */
package com.nortevik.sql.managedcatalog

case class UpdatePredictiveOptimization(flag: AutoMaintenanceFlag) extends CatalogChange
