/*
 * Optional runtime version string kept in a materialization's provenance.
 */
package com.nortevik.sql.util.materializedviews

case class RuntimeVersion(dbrVersion: Option[String] = None)
