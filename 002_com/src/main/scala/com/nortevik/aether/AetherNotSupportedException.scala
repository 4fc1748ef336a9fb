/*
 * Exception raised when Aether cannot handle a Spark plan or file index; it carries only a
 * message.
 */
package com.nortevik.aether

class AetherNotSupportedException(message: String) extends Exception(message)
