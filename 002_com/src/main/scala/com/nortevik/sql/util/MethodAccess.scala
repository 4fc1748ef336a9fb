/*
 * Records one method access as a case class, with the object, method, arguments and return values
 * all held as strings, plus a flag for internal calls.
 */
package com.nortevik.sql.util

case class MethodAccess(objectClassName: String,
                        objectId: String,
                        method: String,
                        args: Array[String],
                        key: String,
                        defaultReturnVal: String,
                        returnVal: String,
                        accessStacktrace: String,
                        isInternalCall: Boolean,
                        effectiveReturnVal: String,
                        creationSite: String)
