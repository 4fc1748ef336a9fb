package com.nortevik.photon

import scala.collection.mutable

import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.AdaptiveExecutionContextEdge.ID_TAG
import org.apache.spark.sql.execution.exchange.Exchange

/**
 * Tracks information about the query plan during Photon stage compilation, keyed by the plan
 * identifiers stored in the ID_TAG tag of each node.
 *
 * @param map map to record ineligibility for Photonization.
 * @param runtimeFilterShuffleCandidates shuffles that can create runtime filters.
 */
class PhotonStageCompilerContext(protected val map: mutable.Map[Int, Boolean],
  protected val runtimeFilterShuffleCandidates: mutable.Set[Int]) {

  /**
   * Defaults to false, so any config error makes both allow checks decline until this is set.
   */
  private var skipConfigCheck: Boolean = false

  /** Allow the config check to be skipped. */
  def setSkipConfigCheck(skipCheck: Boolean): Unit = {
    skipConfigCheck = skipCheck
  }

  /**
   * Marks the plan as not eligible for Photonization. The map records such operators as true and
   * [[Exchange]] nodes that may be Photonized as executor broadcast exchanges as false.
   */
  def markAsShouldNotPhotonize(plan: SparkPlan): Unit = {
    // Plans without an ID_TAG are ignored. Writing true overwrites an earlier false executor
    // broadcast mark.
    plan.getTagValue(ID_TAG).foreach(map.put(_, true))
  }

  /** Marks the exchange as a Photon executor broadcast exchange. */
  def markAsPhotonExecutorBroadcastExchange(plan: Exchange): Unit = {
    plan.getTagValue(ID_TAG).foreach(map.put(_, false))
  }

  /** Returns true if the [[SparkPlan]] may be Photonized. */
  def allowPhotonize(plan: SparkPlan): Boolean = {
    // The config errors are checked again on every call.
    if (!skipConfigCheck && PhotonStageCompiler.getConfigErrors.nonEmpty) {
      // Decline Photonizing the fragment, the cluster is not configured correctly
      return false
    }

    val id = plan.getTagValue(ID_TAG)
    // A plan with no ID_TAG is never allowed. An id that is absent from the map or marked false is
    // allowed.
    id.isDefined && !map.get(id.get).contains(true)
  }

  /** Returns true if the plan can be Photonized as an executor broadcast exchange. */
  def allowPhotonizeAsExecutorBroadcastExchange(plan: SparkPlan): Boolean = {
    if (!skipConfigCheck && PhotonStageCompiler.getConfigErrors.nonEmpty) {
      // Decline Photonizing the Exchange, the cluster is not configured correctly
      return false
    }

    val id = plan.getTagValue(ID_TAG)
    // This needs an explicit false mark. An id that is absent or marked true is rejected.
    id.isDefined && map.get(id.get).contains(false)
  }

  /** Mark an id as representing a shuffle eligible to add a runtime filter to. */
  def markAsCreateRuntimeFilterCandidate(plan: SparkPlan): Unit = {
    plan.getTagValue(ID_TAG).foreach(runtimeFilterShuffleCandidates.add)
  }

  /** Check if an ID is in the candidate set for creating runtime filters */
  def shouldCreateRuntimeFilter(plan: SparkPlan): Boolean = {
    val id = plan.getTagValue(ID_TAG)
    // A plan without an ID_TAG is never a candidate.
    id.isDefined && runtimeFilterShuffleCandidates.contains(id.get)
  }

  /**
   * Merge state from another context into this one. This expects ID_TAG for all plans to be stable
   * over all contexts.
   */
  def merge(other: PhotonStageCompilerContext): Unit = {
    // Add any node that is not already marked as a Photon executor broadcast exchange.
    map ++= other.map.filterKeys(id => !map.get(id).contains(false))
    // Add additional candidates regardless the other context's state.
    runtimeFilterShuffleCandidates ++= other.runtimeFilterShuffleCandidates
  }
}
