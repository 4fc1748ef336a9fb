/*
 * Holds a pipeline's UUID; case-class equality and hashing use that UUID alone.
 */
package com.nortevik.sql.managedcatalog

import java.util.UUID

case class ProtoPipelineDependentId(pipeline_id: UUID)
