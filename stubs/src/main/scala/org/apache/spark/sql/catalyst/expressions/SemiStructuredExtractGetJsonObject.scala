// Stands in for the private Spark fork's `SemiStructuredExtractGetJsonObject`: `get_json_object`
// as the semi-structured extraction path runs it, here evaluated by stock `GetJsonObject`.
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.{AbstractDataType, DataType, StringType}

case class SemiStructuredExtractGetJsonObject(json: Expression, path: Expression)
  extends BinaryExpression with ExpectsInputTypes with CodegenFallback {

  @transient private lazy val getJsonObject = GetJsonObject(json, path)

  override def left: Expression = json
  override def right: Expression = path

  override def inputTypes: Seq[AbstractDataType] = Seq(StringType, StringType)

  override def dataType: DataType = StringType

  override def nullable: Boolean = true

  override def prettyName: String = "get_json_object"

  override def eval(input: InternalRow): Any = getJsonObject.eval(input)

  override protected def withNewChildrenInternal(
      newLeft: Expression, newRight: Expression): SemiStructuredExtractGetJsonObject =
    copy(json = newLeft, path = newRight)
}
