package com.nortevik.sql.transaction.tahoe.files

/**
 * How a transaction writes the data files of one write. `shouldForceOptWrite` turns the
 * optimized write (rows shuffled by partition before they are written) on or off for this write;
 * None leaves the choice to the transaction.
 */
case class TransactionalWriteOptions(shouldForceOptWrite: Option[Boolean] = None)
