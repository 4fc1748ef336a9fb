/*
 * Records one materialization input, the Delta log, path or catalog table read and its version,
 * with every field optional.
 */
package com.nortevik.sql.util.materializedviews

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * contentAs makes Jackson box the erased Option's content as java.lang.Long, not Integer.
 */
case class InputDeltaVersion(logId: Option[String] = None,
                             path: Option[String] = None,
                             catalogTableId: Option[CatalogTableIdentifier] = None,
                             @JsonDeserialize(contentAs = classOf[java.lang.Long])
                             version: Option[Long] = None)
