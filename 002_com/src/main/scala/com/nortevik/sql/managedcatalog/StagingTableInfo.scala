package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.UUID

import com.nortevik.unity.EncryptionDetails

/**
 * A table id and storage path reserved for a table about to be created.
 */
case class StagingTableInfo(
    stagingTableId: UUID,
    stagingPath: URI,
    stagingAccessPoint: Option[String] = None,
    encryptionDetails: Option[EncryptionDetails] = None)
