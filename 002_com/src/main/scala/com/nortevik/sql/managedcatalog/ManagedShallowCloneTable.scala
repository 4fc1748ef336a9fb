/*
 * ManagedShallowCloneTable is a TableType singleton with no state, separate from Managed.
 */
package com.nortevik.sql.managedcatalog

case object ManagedShallowCloneTable extends TableType
