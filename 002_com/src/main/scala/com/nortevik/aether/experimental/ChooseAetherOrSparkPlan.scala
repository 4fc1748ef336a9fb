package com.nortevik.aether.experimental

import com.nortevik.aether.{AetherNotSupportedException, AetherPlanBuilder}
import com.nortevik.photon.{PhotonExplain, PhotonizedNode}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.transaction.tahoe.{DeltaLogFileIndex, DeltaParquetFileFormat}

import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern._
import org.apache.spark.sql.execution.command.{DataWritingCommandExec, ExecutedCommandExec}
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.{CollectLimitExec, CollectTailExec, CommandResultExec, FileSourceScanExec, SparkPlan, SubqueryExec, UnionExec}

/**
 * This rule chooses between the Spark plan for a query and the Aether plan for the query. This
 * rule uses the [[com.nortevik.aether.experimental.TryRunAetherExec]] node to represent the Aether plan and applies
 * additional logic to determine whether the Aether plan is executable.
 */
case object ChooseAetherOrSparkPlan extends Rule[SparkPlan] with AetherPlanningHelper {
  override def apply(plan: SparkPlan): SparkPlan = {
    // When disabled, the plan is returned with any TryRunAetherExec nodes still in place.
    if (!conf.getConf(DatabricksSQLConf.AETHER_ENABLED)) {
      return plan
    }

    // Only a TryRunAetherExec at the top, once stripConversions is applied, is considered; any
    // other shape returns the plan unchanged.
    stripConversions(plan) match {
      case TryRunAetherExec(aetherPlan, _) =>
        // Fallback plan: the original plan with every TryRunAetherExec replaced by its Spark plan
        val sparkPlan = plan.transform {
          case TryRunAetherExec(_, sparkPlan) => sparkPlan
        }

        // Case order matters: the deny list is checked before the untagged-node case, so those
        // command and collect nodes are rejected even without a Photon tag. collectWithSubqueries
        // also checks subquery plans.
        val nonPhotonizedNodeExceptions = aetherPlan.collectWithSubqueries {
          /* Photonized node */
          case _: PhotonizedNode => None

          /* Non-Photon node that is not allowed on Aether */
          case p @ (
            _: ExecutedCommandExec | _: DataWritingCommandExec | _: CollectLimitExec |
            _: CommandResultExec | _: CollectTailExec
          ) =>
            Some(
              new AetherNotSupportedException(s"Aether does not support non-Photon nodes: $p")
            )

          /* TODO: remove all nodes below this comment */

          /* Non-Photon node that is allowed on Aether */
          // Nodes without a Photon explain tag are allowed.
          case p if p.getTagValue(PhotonExplain.photonizedReasonTag).isEmpty => None
          case _: UnionExec => None
          // Only reached for tagged nodes. A JSON scan is allowed unless it reads a
          // DeltaLogFileIndex.
          case p: FileSourceScanExec if p.relation.fileFormat.isInstanceOf[JsonFileFormat] &&
            !p.relation.location.isInstanceOf[DeltaLogFileIndex] => None
          case _: SubqueryExec => None

          /* Failsafe */
          case p => Some(
            new AetherNotSupportedException(s"Aether does not support non-Photon nodes: $p")
          )
        }.flatten

        val dynamicPruningScanExceptions = aetherPlan.collectWithSubqueries {
          case p: FileSourceScanExec
            if p.containsAnyPattern(DYNAMIC_PRUNING_EXPRESSION, DYNAMIC_PRUNING_SUBQUERY) =>
            new AetherNotSupportedException(
              s"Aether does not support dynamic pruning expressions. Plan:\n$p"
            )
        }

        val bucketedScanExceptions = aetherPlan.collectWithSubqueries {
          case p: FileSourceScanExec if p.bucketedScan =>
            new AetherNotSupportedException(
              s"Aether does not support bucketed scans. Plan:\n$p"
            )
        }

        // Only Delta Parquet, Parquet and JSON formats are supported. All other
        // formats are unsupported.
        val unsupportedFormatExceptions = aetherPlan.collectWithSubqueries {
          case p: FileSourceScanExec if !(
            p.relation.fileFormat.isInstanceOf[DeltaParquetFileFormat] ||
            p.relation.fileFormat.isInstanceOf[ParquetFileFormat] ||
            p.relation.fileFormat.isInstanceOf[JsonFileFormat]) =>
            new AetherNotSupportedException(
              s"Aether does not support FileFormat ${p.relation.fileFormat}"
            )
        }

        // The order of concatenation decides which reason is logged or thrown, because only the
        // head is used.
        val exceptions = (nonPhotonizedNodeExceptions ++
          dynamicPruningScanExceptions ++ bucketedScanExceptions ++ unsupportedFormatExceptions)
          match {
            // Last, the engine itself: it takes only the plans that it can run.
            case Seq() => engineExceptions(aetherPlan)
            case found => found
          }

        if (exceptions.nonEmpty) {
          val aetherUnsupportedReason = exceptions.head

          // Throw an error at this point if Aether is forced
          if (conf.getConf(DatabricksSQLConf.FORCE_AETHER)) {
            throw aetherUnsupportedReason
          }

          logInfo("Could not run plan in Aether. Falling back to Spark. Reason: " +
            aetherUnsupportedReason.getMessage)
          sparkPlan
        } else {
          // Built from aetherPlan alone, not from plan, so nothing above the TryRunAetherExec
          // carries over.
          RunAetherExec(aetherPlan)
        }
      case _ => plan
    }
  }

  /** Why the Aether engine cannot run the plan; empty when it can. */
  private def engineExceptions(aetherPlan: SparkPlan): Seq[AetherNotSupportedException] =
    AetherPlanBuilder.get().buildFromSparkPlanIfSupported(RunAetherExec(aetherPlan)) match {
      case Some(_) => Nil
      case None =>
        Seq(new AetherNotSupportedException(s"The Aether engine cannot run the plan:\n$aetherPlan"))
    }
}
