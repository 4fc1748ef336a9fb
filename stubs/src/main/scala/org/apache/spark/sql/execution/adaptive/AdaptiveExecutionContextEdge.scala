// Stand-in for the private Spark fork's AdaptiveExecutionContext.ID_TAG: the tag that gives each
// node of a physical plan an identifier that stays the same while adaptive execution replans it.
// Callers import `org.apache.spark.sql.execution.adaptive.AdaptiveExecutionContextEdge.ID_TAG`.
// It also stands in for the fork's AdaptiveExecutionContext.photonStageCompilerContext; callers
// import `org.apache.spark.sql.execution.adaptive.AdaptiveExecutionContextEdge._`.
package org.apache.spark.sql.execution.adaptive

import java.util.{Collections, WeakHashMap}

import scala.collection.mutable

import com.nortevik.photon.PhotonStageCompilerContext

import org.apache.spark.sql.catalyst.trees.TreeNodeTag

object AdaptiveExecutionContextEdge {
  val ID_TAG: TreeNodeTag[Int] = TreeNodeTag[Int]("planNodeId")

  private val photonStageCompilerContexts = Collections.synchronizedMap(
    new WeakHashMap[AdaptiveExecutionContext, PhotonStageCompilerContext]())

  /**
   * The fork's AdaptiveExecutionContext.photonStageCompilerContext: the state of the Photon stage
   * compiler that the adaptive query's (re)plans share, kept as long as the context is.
   */
  implicit class AdaptiveExecutionContextEdgeOps(context: AdaptiveExecutionContext) {
    def photonStageCompilerContext: PhotonStageCompilerContext =
      photonStageCompilerContexts.computeIfAbsent(context,
        _ => new PhotonStageCompilerContext(mutable.HashMap(), mutable.HashSet()))
  }
}
