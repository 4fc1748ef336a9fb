/*
 * An exception that carries a message and an optional cause, which defaults to null.
 */
package com.nortevik.sql.cloudfetch

case class CloudStoreHandlerException(str : String, cause: Throwable = null) extends Exception(str, cause);
