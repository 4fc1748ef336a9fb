package com.nortevik.sql.managedcatalog

import com.nortevik.sql.managedcatalog.ManagedCatalogCommon._

object UnityCatalogTableOptions {

  /**
   * This method encodes storage properties with a special prefix and adds them to the table
   * properties.
   *
   * @param tableProperties The table properties to encode the storage options with
   * @param storageProperties Storage properties to encode
   * @return The table properties with the encoded storage options
   */
  def encode(
      tableProperties: Map[String, String],
      storageProperties: Map[String, String]): Map[String, String] = {
    // Each storage key gets the prefix before merging, and on a key clash the right-hand side of
    // ++ wins. For example, {"path" -> "x"} is added as {DATA_SOURCE_OPTIONS_PREFIX + "path" ->
    // "x"}.
    tableProperties ++ storageProperties.map { entry =>
      s"$DATA_SOURCE_OPTIONS_PREFIX${entry._1}" -> entry._2
    }
  }

  /**
   * This method retrieves encoded storage properties and decodes them so that the prefix is
   * stripped.
   *
   * @param mixedOptions The options encoded with encode()
   * @return A tuple of (tableProperties, storageProperties)
   */
  def decode(mixedOptions: Map[String, String]): (Map[String, String], Map[String, String]) = {
    // Every key that starts with the prefix is treated as storage. A table property whose own key
    // already starts with the prefix would come back as a storage option, so encode followed by
    // decode does not round-trip it.
    val (encodedStorageProperties, tableProperties) =
      mixedOptions.partition(_._1.startsWith(DATA_SOURCE_OPTIONS_PREFIX))
    val storageProperties = encodedStorageProperties.map { entry =>
      entry._1.substring(DATA_SOURCE_OPTIONS_PREFIX.length) -> entry._2
    }
    tableProperties -> storageProperties
  }

}
