/*
 * Holds a release together with an optional Spark node name and an optional Photon node name. The
 * companion's apply overloads accept each name either as a plain String or as an Option.
 */
package com.nortevik.photon

import com.nortevik.photon.DbrRelease.DbrRelease

case class PlanNodeMetadata(release: DbrRelease, sparkNode: Option[String], photonNode: Option[String])

object PlanNodeMetadata {
  def apply(release: DbrRelease, sparkNode: String, photonNode: String): PlanNodeMetadata =
    new PlanNodeMetadata(release, Some(sparkNode), Some(photonNode))

  /**
   * Mixed overloads wrap only the bare String in Some and keep the Option as given, so a None
   * argument stays None.
   */
  def apply(release: DbrRelease, sparkNode: Option[String], photonNode: String): PlanNodeMetadata =
    new PlanNodeMetadata(release, sparkNode, Some(photonNode))

  def apply(release: DbrRelease, sparkNode: String, photonNode: Option[String]): PlanNodeMetadata =
    new PlanNodeMetadata(release, Some(sparkNode), photonNode)

  def apply(release: DbrRelease, sparkNode: Option[String], photonNode: Option[String]): PlanNodeMetadata =
    new PlanNodeMetadata(release, sparkNode, photonNode)
}
