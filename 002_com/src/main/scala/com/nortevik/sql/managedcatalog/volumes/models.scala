/*
 * Models volumes in a managed catalog: a closed set of volume types with fixed uppercase names,
 * one volume's identity, location, ownership and audit fields, and a closed pair of read and write
 * operations.
 */
package com.nortevik.sql.managedcatalog.volumes

import java.net.URI
import java.util.UUID

import com.nortevik.unity.EncryptionDetails

sealed trait VolumeType {
  val name: String
}
case object Managed extends VolumeType { override val name = "MANAGED" }
case object External extends VolumeType { override val name = "EXTERNAL" }

/**
 * Only comment, accessPoint and encryptionDetails have defaults (None), so a constructor call may
 * leave just those out.
 */
case class VolumeInfo(
    volumeId: UUID,
    name: String,
    catalogName: String,
    schemaName: String,
    volumeType: VolumeType,
    storageLocation: Option[URI],
    owner: String,
    comment: Option[String] = None,
    fullName: String,
    metastoreId: UUID,
    createdAt: Long,
    createdBy: String,
    updatedAt: Long,
    updatedBy: String,
    accessPoint: Option[String] = None,
    encryptionDetails: Option[EncryptionDetails] = None)

sealed trait VolumeOperation
case object ReadVolumeOperation extends VolumeOperation
case object WriteVolumeOperation extends VolumeOperation
