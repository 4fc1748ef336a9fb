/*
 * Converts the imported Read and Write operations into this package's TableOperation singletons,
 * mapping Read to ReadTableOperation and Write to ReadWriteTableOperation.
 */
package com.nortevik.sql.managedcatalog

import com.nortevik.sql.managedcatalog
import com.nortevik.unity.{Operation => SAMOperation, Read, Write}

trait TableOperation

object TableOperation {
  def fromSAMOperation(op: SAMOperation): TableOperation = op match {
    case Read => managedcatalog.ReadTableOperation
    case Write => managedcatalog.ReadWriteTableOperation
  }
}
