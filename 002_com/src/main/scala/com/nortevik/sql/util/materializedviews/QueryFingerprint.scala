/*
 * Query fingerprint text paired with its own serialization version.
 */
package com.nortevik.sql.util.materializedviews

case class QueryFingerprint(serializationVersion: Option[java.lang.Integer] = None,
                            stringText: Option[String] = None)
