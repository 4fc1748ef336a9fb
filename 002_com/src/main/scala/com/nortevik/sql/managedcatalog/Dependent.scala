package com.nortevik.sql.managedcatalog

/**
 * A marker trait for managed catalog dependents.
 */
trait Dependent
