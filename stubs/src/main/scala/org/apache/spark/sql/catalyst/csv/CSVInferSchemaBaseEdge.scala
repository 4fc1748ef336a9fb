// Stand-in for the private Spark fork's CSVInferSchema, which opened its parse steps to subclasses
// (`tryParseDouble`, `tryParseTimestampNTZ` and `isInfOrNan` are protected there) and added a
// companion with `compatibleType` and `canParseDateAsTimestamp`. Stock Spark 3.4 keeps them all
// private. This class runs the stock inference, except that the numeric steps lead to the
// overridable `tryParseDouble`; the private steps are called by reflection. Callers import
// `org.apache.spark.sql.catalyst.csv.{CSVInferSchemaBaseEdge => CSVInferSchema}`.
package org.apache.spark.sql.catalyst.csv

import java.lang.reflect.{InvocationTargetException, Method}

import scala.util.control.Exception.allCatch

import org.apache.spark.sql.types._

class CSVInferSchemaBaseEdge(options: CSVOptions) extends CSVInferSchema(options) {

  private lazy val decimalParser = CSVInferSchemaBaseEdge.invoke(this, "decimalParser")
    .asInstanceOf[String => java.math.BigDecimal]

  /**
   * The stock inference of one value, where an integral or decimal value that does not fit goes
   * on to `tryParseDouble`.
   */
  override def inferField(typeSoFar: DataType, field: String): DataType = {
    if (field == null || field.isEmpty || field == options.nullValue) {
      typeSoFar
    } else {
      val typeElemInfer = typeSoFar match {
        case NullType | IntegerType => tryParseInteger(field)
        case LongType => tryParseLong(field)
        case _: DecimalType => tryParseDecimal(field)
        case DoubleType => tryParseDouble(field)
        case _ => return super.inferField(typeSoFar, field)
      }
      CSVInferSchemaBaseEdge.invoke(this, "compatibleType", typeSoFar, typeElemInfer)
        .asInstanceOf[Option[DataType]].getOrElse(StringType)
    }
  }

  private def tryParseInteger(field: String): DataType = {
    if ((allCatch opt field.toInt).isDefined) IntegerType else tryParseLong(field)
  }

  private def tryParseLong(field: String): DataType = {
    if ((allCatch opt field.toLong).isDefined) LongType else tryParseDecimal(field)
  }

  private def tryParseDecimal(field: String): DataType = {
    val decimalTry = allCatch opt {
      val bigDecimal = decimalParser(field)
      // A value with a fraction is a double; one with more digits than a decimal holds fails
      // here and is a double too.
      if (bigDecimal.scale <= 0) {
        DecimalType(bigDecimal.precision, bigDecimal.scale)
      } else {
        tryParseDouble(field)
      }
    }
    decimalTry.getOrElse(tryParseDouble(field))
  }

  protected def tryParseDouble(field: String): DataType = {
    CSVInferSchemaBaseEdge.invoke(this, "tryParseDouble", field).asInstanceOf[DataType]
  }

  protected def tryParseTimestampNTZ(field: String): DataType = {
    CSVInferSchemaBaseEdge.invoke(this, "tryParseTimestampNTZ", field).asInstanceOf[DataType]
  }

  protected def isInfOrNan(field: String): Boolean = {
    CSVInferSchemaBaseEdge.invoke(this, "isInfOrNan", field).asInstanceOf[Boolean]
  }
}

object CSVInferSchemaBaseEdge {

  private val methods: Map[String, Method] = classOf[CSVInferSchema].getDeclaredMethods
    .filter(m => Set("decimalParser", "compatibleType", "canParseDateAsTimestamp",
      "tryParseDouble", "tryParseTimestampNTZ", "isInfOrNan").contains(m.getName))
    .map { m => m.setAccessible(true); m.getName -> m }
    .toMap

  private def invoke(inference: CSVInferSchema, name: String, args: AnyRef*): AnyRef = {
    try {
      methods(name).invoke(inference, args: _*)
    } catch {
      case e: InvocationTargetException => throw e.getCause
    }
  }

  /** The widest type that both types fit, as the CSV inference finds it. */
  def compatibleType(t1: DataType, t2: DataType, options: CSVOptions): Option[DataType] = {
    invoke(new CSVInferSchema(options), "compatibleType", t1, t2).asInstanceOf[Option[DataType]]
  }

  /** Whether the timestamp parser of `options` also parses dates of `dateFormat`. */
  def canParseDateAsTimestamp(
      dateFormat: String,
      timestampType: DataType,
      options: CSVOptions): Boolean = {
    invoke(new CSVInferSchema(options), "canParseDateAsTimestamp", dateFormat, timestampType)
      .asInstanceOf[Boolean]
  }
}
