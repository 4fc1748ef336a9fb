/*
 * Singleton TableOperation value that fromSAMOperation returns when given a Read operation.
 */
package com.nortevik.sql.managedcatalog

case object ReadTableOperation extends TableOperation
