/*
 * Subclass of CloudStoreHandlerException that forwards its message and cause unchanged.
 */
package com.nortevik.sql.cloudfetch

/**
 * Cause defaults to null, so callers may pass only a message.
 */
class FileNotFoundException(override val str: String,
                            override val cause: Throwable = null)
    extends CloudStoreHandlerException(str, cause)
