package com.nortevik.sql.managedcatalog

import java.util.Locale

/**
 * The data source format of a table, by its lowercase short name.
 */
trait DataSourceFormat {
  val name: String
}

case object Parquet extends DataSourceFormat {
  override val name: String = "parquet"
}

case object Orc extends DataSourceFormat {
  override val name: String = "orc"
}

case object Json extends DataSourceFormat {
  override val name: String = "json"
}

case object Avro extends DataSourceFormat {
  override val name: String = "avro"
}

case object Text extends DataSourceFormat {
  override val name: String = "text"
}

/**
 * Any format the catalog does not know.
 */
case object UnsupportedDataSourceFormat extends DataSourceFormat {
  override val name: String = "unsupported"
}

object DataSourceFormat {
  private val knownFormats: Seq[DataSourceFormat] =
    Seq(Delta, Tahoe, Csv, Parquet, Orc, Json, Avro, Text)

  /**
   * The names of the formats whose external tables can be upgraded to the catalog.
   */
  val UPGRADABLE_FORMATS: Set[String] =
    Set(Delta, Csv, Parquet, Orc, Json, Avro, Text).map(_.name)

  /**
   * The format of a short name, in any case. Unknown names give UnsupportedDataSourceFormat.
   */
  def fromName(name: String): DataSourceFormat = {
    val lowerName = name.toLowerCase(Locale.ROOT)
    knownFormats.find(_.name == lowerName).getOrElse(UnsupportedDataSourceFormat)
  }
}
