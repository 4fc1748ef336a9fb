/*
 * Declares an empty trait with no members, usable only as a shared supertype or type marker.
 */
package com.nortevik.sql.managedcatalog

trait CatalogChange
