package com.nortevik.photon

import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.datasources.parquet.ParquetOptions
import org.apache.spark.sql.execution.vectorized.{
  ConstantColumnVector,
  OffHeapColumnVector
}
import org.apache.spark.sql.internal.SQLConf

/**
 * Helpers for logic shared between photonization nodes.
 */
object PhotonizedNode extends Serializable {

  // A set of vector types we are compatible with.
  private val compatibleVectorTypes = Set(
    classOf[OffHeapColumnVector].getName,
    classOf[PhotonColumnVector].getName,
    classOf[ConstantColumnVector].getName)

  /**
   * Check that the produced vectors by the child node are compatible with Photon.
   */
  def isVectorTypeCompatible(node: SparkPlan): Boolean = {
    // None, meaning no vector types are reported, gives false, and every column's vector type must
    // be in the set.
    node.vectorTypes.exists { v => v.forall(compatibleVectorTypes.contains) }
  }

  /**
   * Whether this scan reads additional _rescued_data column.
   */
  def usesRescuedData(node: SparkPlan): Boolean = node match {
    case f: FileSourceScanExec if f.isParquetSource =>
      // Options are resolved against the current session's SQLConf, and any non-Parquet scan gives
      // false.
      val parquetOptions = new ParquetOptions(f.relation.options, SQLConf.get)
      parquetOptions.shouldRescueData
    case _ => false
  }
}
