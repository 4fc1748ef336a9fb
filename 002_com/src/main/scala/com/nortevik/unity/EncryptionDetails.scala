package com.nortevik.unity

/**
 * How the storage of a table or volume is encrypted, as the catalog hands it with temporary
 * credentials: the settings a file system needs to write there.
 */
case class EncryptionDetails(properties: Map[String, String])
