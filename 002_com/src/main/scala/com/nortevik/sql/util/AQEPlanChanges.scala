/*
 * Immutable value holding two plain counts of plan changes, one physical, one logical.
 */
package com.nortevik.sql.util

case class AQEPlanChanges(
    physicalPlanChangeCount: Int,
    logicalPlanChangeCount: Int)
