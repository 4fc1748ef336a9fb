/*
 * Drops a provider by formatting its name with formatObjectName and calling the managed catalog's
 * deleteProvider. With ignoreIfNotExists set, a missing provider only logs a warning; otherwise
 * NoSuchProviderException propagates.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import org.apache.spark.sql.catalyst.analysis.NoSuchProviderException
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession

case class DropProviderCommand(
    providerName: String,
    ignoreIfNotExists: Boolean)
  extends LeafRunnableCommand with IgnoreCachedData with DeltaSharingCommand {

  /**
   * Executes DROP PROVIDER command
   */
  override def run(sparkSession: SparkSession): Seq[Row] = {
    try {
      val name = formatObjectName(sparkSession, providerName)
      sparkSession.sharedState.managedCatalog.deleteProvider(name)
    } catch {
      // The guard catches the exception only when ignoreIfNotExists is true, and the warning shows
      // the raw providerName rather than the formatted name.
      case e: NoSuchProviderException if ignoreIfNotExists =>
        logWarning(s"Provider $providerName does not exist")
    }
    Seq.empty[Row]
  }
}
