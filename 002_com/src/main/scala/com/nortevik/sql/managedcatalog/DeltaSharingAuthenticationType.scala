/*
 * Declares a memberless trait that extending types can use as their common supertype for matching.
 */
package com.nortevik.sql.managedcatalog

trait DeltaSharingAuthenticationType
