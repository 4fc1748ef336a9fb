/*
 * Reads table properties, including their defaults, from a table's metadata, and parses
 * isolation-level names, refusing unknown ones.
 */
package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.transaction.tahoe.actions.Metadata
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The runtime's table properties, read from a table's metadata, and the isolation levels.
 */
class DeltaConfigsEdgeSuite {

  @Test
  def readsEdgeTablePropertiesFromMetadata(): Unit = {
    val metadata = Metadata(configuration = Map(
      "delta.targetFileSize" -> "100mb",
      "delta.isolationLevel" -> "serializable",
      "delta.autoOptimize.autoCompact" -> "AUTO"))
    // 100mb is read in binary units: 100 × 1024 × 1024 = 104857600 bytes.
    assertEquals(Some(104857600L), DeltaConfigs.TARGET_FILE_SIZE.fromMetaData(metadata))
    assertEquals(Serializable, DeltaConfigs.ISOLATION_LEVEL.fromMetaData(metadata))
    // The value AUTO comes back lower-cased.
    assertEquals(Some("auto"), DeltaConfigs.AUTO_COMPACT.fromMetaData(metadata))
    assertEquals(None, DeltaConfigs.OPTIMIZE_WRITE.fromMetaData(metadata))
    // Metadata without the property falls back to WriteSerializable, and checkpointInterval, also
    // unset, to 10.
    assertEquals(WriteSerializable, DeltaConfigs.ISOLATION_LEVEL.fromMetaData(Metadata()))
    assertEquals(10, DeltaConfigs.CHECKPOINT_INTERVAL.fromMetaData(metadata))
  }

  @Test
  def unknownIsolationLevelIsRefused(): Unit = {
    // Names parse without regard to case.
    assertEquals(SnapshotIsolation, IsolationLevel.fromString("snapshotisolation"))
    val e = assertThrows(classOf[IllegalArgumentException], () => IsolationLevel.fromString("x"))
    assertTrue(e.getMessage.contains("Invalid isolation level 'x'"))
    // An unknown name in a table's configuration throws when read, not when stored.
    val metadata = Metadata(configuration = Map("delta.isolationLevel" -> "x"))
    assertThrows(classOf[IllegalArgumentException],
      () => DeltaConfigs.ISOLATION_LEVEL.fromMetaData(metadata))
  }

  @Test
  def rowIdsReadableTakesEitherBoolean(): Unit = {
    DeltaConfigs.validateConfigurations(Map("delta.rowIds.readable" -> "true"))
    DeltaConfigs.validateConfigurations(Map("delta.rowIds.readable" -> "false"))
  }
}
