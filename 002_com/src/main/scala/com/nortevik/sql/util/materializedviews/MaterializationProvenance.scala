/*
 * Provenance of a materialization: serialization version, runtime version, the Delta input
 * versions read, and a query fingerprint.
 */
package com.nortevik.sql.util.materializedviews

/**
 * No inputs defaults to an empty Seq, not None.
 */
case class MaterializationProvenance(serializationVersion: Option[java.lang.Integer] = None,
                                     runtimeVersion: Option[RuntimeVersion] = None,
                                     inputVersions: Seq[InputDeltaVersion] = Nil,
                                     queryFingerprint: Option[QueryFingerprint] = None)
