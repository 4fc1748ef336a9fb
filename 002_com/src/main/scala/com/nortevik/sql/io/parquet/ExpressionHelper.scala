package com.nortevik.sql.io.parquet

import org.apache.spark.sql.catalyst.expressions._

/** Tests on expressions shared by the Parquet rules. */
trait ExpressionHelper {
  /**
   * Whether any of the expressions reads into a struct, array or map: a field of a struct
   * (GetStructField), a field of the structs of an array (GetArrayStructFields), a map value
   * (GetMapValue) or an array item (GetArrayItem).
   */
  def containsComplexTypeExtractors(exprs: Seq[Expression]): Boolean = {
    exprs.exists(_.find {
      case _: GetStructField | _: GetArrayStructFields | _: GetMapValue | _: GetArrayItem => true
      case _ => false
    }.isDefined)
  }
}
