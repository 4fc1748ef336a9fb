package com.nortevik.sql.optimizer

import com.nortevik.sql.expressions.SpecializedScalaUDF
import org.apache.spark.sql.catalyst.expressions.ScalaUDF
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.types.{BooleanType, DataType, DoubleType, FloatType, IntegerType,
  LongType}

/**
 * Calls Scala UDFs on primitive values through their function's specialized method, which takes
 * and returns them without boxing: a [[ScalaUDF]] of at most two arguments whose arguments and
 * result are primitives that Scala specializes its functions on becomes a [[SpecializedScalaUDF]]
 * of the method `apply$mc<result><arguments>$sp`. Null arguments never reach the method: the
 * analyzer already returns null for them around a UDF of primitive arguments.
 */
object SpecializeScalaUDF extends Rule[LogicalPlan] {

  /** The letter of a primitive type in the names of specialized methods. */
  private def typeLetter(dataType: DataType): Option[Char] = dataType match {
    case BooleanType => Some('Z')
    case IntegerType => Some('I')
    case LongType => Some('J')
    case FloatType => Some('F')
    case DoubleType => Some('D')
    case _ => None
  }

  /** The argument types that `Function0`, `Function1` and `Function2` are specialized on. */
  private val argumentLetters = Seq("", "IJFD", "IJD")

  /** The result types that the functions are specialized on. */
  private val resultLetters = "ZIJFD"

  /** The specialized method that the UDF can be called through, if there is one. */
  private def specializedMethodName(udf: ScalaUDF): Option[String] = {
    val arity = udf.children.length
    val isFunction = udf.function match {
      case _: Function0[_] => arity == 0
      case _: Function1[_, _] => arity == 1
      case _: Function2[_, _, _] => arity == 2
      case _ => false
    }
    val primitiveArguments = udf.inputPrimitives.length == arity &&
      udf.inputPrimitives.forall(identity)
    if (isFunction && primitiveArguments && !udf.nullable) {
      val arguments = udf.children.map(c => typeLetter(c.dataType))
      val result = typeLetter(udf.dataType)
      if (result.exists(resultLetters.contains(_)) &&
          arguments.forall(_.exists(argumentLetters(arity).contains(_)))) {
        Some(s"apply$$mc${result.get}${arguments.flatten.mkString}$$sp")
      } else {
        None
      }
    } else {
      None
    }
  }

  override def apply(plan: LogicalPlan): LogicalPlan = plan transformAllExpressions {
    case udf: ScalaUDF if specializedMethodName(udf).isDefined =>
      SpecializedScalaUDF(udf.function, udf.dataType, udf.children,
        specializedMethodName(udf).get, udf.udfName, udf.udfDeterministic)
  }
}
