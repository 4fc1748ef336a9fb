package com.nortevik.sql.managedcatalog

import com.nortevik.unity.EncryptionDetails

/**
 * AWS form of temporary session credentials: a session key triple, with the S3 access point and
 * the encryption settings of the storage they were vended for, if any.
 */
case class TempAWSCredentials(
  accessKeyId: String,
  secretAccessKey: String,
  sessionToken: String,
  expiration: Long,
  accessPoint: Option[String],
  encryptionDetails: Option[EncryptionDetails]
) extends TempSessionCredentials
