package com.nortevik.sql.managedcatalog

import java.util.UUID

/** The id of a volume. */
case class VolumeId(uuid: UUID)
