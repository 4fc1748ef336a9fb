package com.nortevik.service

/**
 * Thrown by the class sync when a class a client uses comes from a directory or jar that the
 * client has not packaged or synced; the message tells what to add.
 */
class DependencyCheckWarning(message: String) extends Exception(message)
