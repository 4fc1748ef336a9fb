package com.nortevik.sql.managedcatalog

import java.util.UUID

/** The id of a pipeline. */
case class PipelineId(id: UUID)
