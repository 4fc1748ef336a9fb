package com.nortevik.photon

import com.nortevik.sql.transaction.tahoe.constraints.DeltaInvariantCheckerExec
import com.nortevik.sql.transaction.tahoe.perf.UnplannedDeltaOptimizedWriteRepartition
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.exchange.{DELTA_OPTIMIZED_WRITE, ShuffleExchangeExec}

/**
 * Extends Photon execution below a [[PhotonWriteStageExec]]. Transitions and adapters are
 * stripped, Photon nodes are kept, DeltaInvariantCheckerExec and optimized write shuffles are
 * Photonized where possible, and any other node is wrapped in a PhotonAdapter or a row to
 * columnar transition. Plans containing an unplanned Delta optimized write repartition are left
 * unchanged.
 */
object ExtendPhotonWriteStage extends Rule[SparkPlan] {
  override def apply(plan: SparkPlan): SparkPlan = {
    plan match {
      // Only write stages with no UnplannedDeltaOptimizedWriteRepartition anywhere below them are
      // rewritten. Others are returned unchanged.
      case writeStage: PhotonWriteStageExec
        // skip doing the following for an optimized write.
        if writeStage.find {
          case UnplannedDeltaOptimizedWriteRepartition(_) => true
          case _ => false
        }.isEmpty =>
        // The cast throws if recursion over the writer's subtree returns anything but a
        // PhotonParquetWriterExec.
        new PhotonWriteStageExec(recurse(writeStage.child).asInstanceOf[PhotonParquetWriterExec])
      case _ => plan
    }
  }

  private def recurse(plan: SparkPlan): SparkPlan = plan match {
    case r2c: RowToColumnarExec =>
      recurse(r2c.child)
    case pr2c: PhotonRowToColumnarExec =>
      recurse(pr2c.child)

    case PhotonAdapter(plan) => recurse(plan)
    // The result stage's child is kept as is, with no further recursion below it.
    case resultStage: PhotonResultStageExec => resultStage.child

    case invariantChecker: DeltaInvariantCheckerExec =>
      // If the checker cannot be Photonized, it is kept as a row node under a row to columnar
      // transition.
      PhotonInvariantCheckerExec.tryCreate(invariantChecker).map { photonizedInvariantChecker =>
          photonizedInvariantChecker.copy(child = recurse(photonizedInvariantChecker.child))
        }.getOrElse {
          // Check if there is any Photon transition that can be optimized
          PhotonStageCompiler.getWriteStagePhotonRowToColumnarOrFallback(invariantChecker,
            new RowToColumnarExec(invariantChecker)
          )
        }

    // Photon nodes stay and only their children are rewritten.
    case p: PhotonizedNode =>
      plan.mapChildren(recurse)

    case exec: ShuffleExchangeExec if exec.shuffleOrigin == DELTA_OPTIMIZED_WRITE =>
      // If either the sink or the source cannot be created, the original exchange falls back to a
      // row to columnar transition.
      PhotonShuffleExchangeSinkExec.tryCreate(exec).flatMap { photonizedSink =>
        PhotonShuffleExchangeSourceExec.tryCreate(
          PhotonShuffleMapStageExec(
            photonizedSink.copy(child = recurse(photonizedSink.child))(Nil, Nil),
            exec.shuffleOrigin))
      }.getOrElse {
        // Check if there is any Photon transition that can be optimized
        PhotonStageCompiler.getWriteStagePhotonRowToColumnarOrFallback(exec, new RowToColumnarExec(exec))
      }

    case c: ColumnarToRowExec =>
      recurse(c.child)

    // A bare ColumnarToRowExec is already handled above. This case strips the codegen-wrapped
    // form.
    case WholeStageCodegenExec(ColumnarToRowExec(InputAdapter(child))) =>
      recurse(child)

    case _ =>
      var newPlan = plan
      // Columnar plans with incompatible vector types or rescued data are converted to rows and
      // back, because PhotonAdapter cannot carry them.
      if (plan.supportsColumnar) {
        // This is a ColumnarToRow case
        // skip if the plan has unsupported or rescued data type as Photon adapter can't
        // support them.
        if (!(PhotonizedNode.isVectorTypeCompatible(plan)
          && !PhotonizedNode.usesRescuedData(plan))) {
          // Check if there is any Photon transition that can be optimized
          newPlan = PhotonStageCompiler.getWriteStagePhotonRowToColumnarOrFallback(
            new ColumnarToRowExec(plan), new RowToColumnarExec(new ColumnarToRowExec(plan)))
          return newPlan
        }

        // Wrap the columnar plan in a PhotonAdapter.
        return new PhotonAdapter(plan)
      } else {
        // Check if there is any Photon transition that can be optimized
        // This is a RowToColumn case
        newPlan = PhotonStageCompiler.getWriteStagePhotonRowToColumnarOrFallback(
          plan, new RowToColumnarExec(plan))
        return newPlan
      }
  }
}
