/*
 * Runs ALTER RECIPIENT by first refusing any change to keys with the reserved prefix. If
 * properties are to change, it then reads the recipient's current properties from the managed
 * catalog and merges in the additions and removals. The full new map and any new name go to
 * updateRecipient in a single call.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import java.util.Locale

import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * The logical plan of the
 *   ALTER RECIPIENT recipient_name
 *   [SET PROPERTIES ('key' = 'value', ...)]
 *   [UNSET PROPERTIES ('key', ...)]
 * command.
 */
case class AlterRecipientCommand(
    recipientName: String,
    newName: Option[String],
    propertiesToAdd: Option[Map[String, String]],
    propertiesToRemove: Option[Seq[String]]
) extends LeafRunnableCommand
  with IgnoreCachedData
  with DeltaSharingCommand {

  val PREDEFINED_PROPERTY_PREFIX = "databricks."

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // The keys are lowercased with Locale.ROOT, so `Databricks.X` is refused as well, and this
    // check runs before any catalog read.
    if ((propertiesToAdd.isDefined &&
      propertiesToAdd.get.exists(_._1.toLowerCase(Locale.ROOT).startsWith(PREDEFINED_PROPERTY_PREFIX)) ||
      propertiesToRemove.isDefined &&
        propertiesToRemove.get.exists(_.toLowerCase(Locale.ROOT).startsWith(PREDEFINED_PROPERTY_PREFIX)))) {
      throw new IllegalArgumentException("Pre-defined properties that start with " +
        s"`$PREDEFINED_PROPERTY_PREFIX` cannot be modified.")
    }
    val propertiesToUpdate = if (propertiesToAdd.isDefined || propertiesToRemove.isDefined) {
      val currentCustomProperties =
        // Keys that start with the reserved prefix are dropped from the current map, so the map
        // written back holds only custom keys.
        sparkSession.sharedState.managedCatalog.getRecipient(
          formatObjectName(sparkSession, recipientName))
          .properties.getOrElse(Map.empty)
          .filter(p => !p._1.startsWith(PREDEFINED_PROPERTY_PREFIX))
      if (propertiesToRemove.isDefined) {
        // Removing a key that is absent from the current custom properties fails before anything
        // is written.
        propertiesToRemove.get.foreach(propertyKey => if (!currentCustomProperties.contains(propertyKey)) {
          throw new IllegalArgumentException(s"Property `$propertyKey` does not exist.")
        })
      }
      // Additions override current values, then removals apply, so a key that is both set and
      // unset ends up absent; e.g. current {a=1}, add {b=2} and remove [a] gives {b=2}.
      Some((
        currentCustomProperties ++ propertiesToAdd.getOrElse(Map.empty)) -- propertiesToRemove.getOrElse(Nil)
      )
    } else None
    // None here leaves the stored properties unchanged.
    sparkSession.sharedState.managedCatalog.updateRecipient(
      formatObjectName(sparkSession, recipientName),
      newName = newName,
      newProperties = propertiesToUpdate)
    Nil
  }
}
