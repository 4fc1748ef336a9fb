/*
 * MaterializedView is a field-free TableType singleton used as one fixed table kind.
 */
package com.nortevik.sql.managedcatalog

case object MaterializedView extends TableType
