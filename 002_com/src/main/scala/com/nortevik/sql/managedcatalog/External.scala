/*
 * External is a field-free TableType singleton, so there is one shared instance to match on.
 */
package com.nortevik.sql.managedcatalog

case object External extends TableType
