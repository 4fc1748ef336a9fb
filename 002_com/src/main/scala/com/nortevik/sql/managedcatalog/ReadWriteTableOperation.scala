/*
 * Singleton TableOperation value that fromSAMOperation returns when given a Write operation.
 */
package com.nortevik.sql.managedcatalog

case object ReadWriteTableOperation extends TableOperation
