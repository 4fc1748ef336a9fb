package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.actions.{Metadata, Protocol}

/**
 * What the runtime's writes read from a transaction besides its log and snapshot: the metadata
 * the transaction writes with, and the protocol it changes the table to, if any.
 */
trait OptimisticTransactionImplEdge extends OptimisticTransactionImpl {

  def metadata: Metadata

  /** The protocol that this transaction sets before it commits; None leaves the snapshot's. */
  def newProtocol: Option[Protocol]
}
