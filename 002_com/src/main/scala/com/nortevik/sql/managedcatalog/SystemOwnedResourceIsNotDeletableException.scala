/*
 * Error for trying to delete a system-owned resource, naming the resource type in the message.
 */
package com.nortevik.sql.managedcatalog

import org.apache.spark.sql.AnalysisException

class SystemOwnedResourceIsNotDeletableException(resourceType: String)
  extends AnalysisException("CANNOT_DELETE_SYSTEM_OWNED",
    Map("resourceType" -> resourceType))
