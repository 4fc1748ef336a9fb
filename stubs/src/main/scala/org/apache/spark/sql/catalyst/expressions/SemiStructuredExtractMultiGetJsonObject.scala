// Stands in for the private Spark fork's extraction of several paths from one JSON text with one
// parse, into which `com.nortevik.sql.expressions.OptimizeMultiSemiStructuredExtract` merges
// `SemiStructuredExtractGetJsonObject`s. It lives in Spark's package for the JSON path parser and
// the JSON factory that stock `GetJsonObject` uses (private to this package), and walks each path
// as `GetJsonObject` does.
package org.apache.spark.sql.catalyst.expressions

import java.io.ByteArrayOutputStream

import com.fasterxml.jackson.core.{JsonEncoding, JsonGenerator, JsonParser, JsonProcessingException}
import com.fasterxml.jackson.core.JsonParser.NumberType
import com.fasterxml.jackson.core.JsonToken._
import com.fasterxml.jackson.databind.util.TokenBuffer

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.json.CreateJacksonParser
import org.apache.spark.sql.types.{AbstractDataType, DataType, StringType, StructField, StructType}
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.util.Utils

/**
 * The struct of `get_json_object(json, path)` for each of `paths` (field `_i` for `paths(i)`),
 * from one parse of `json`. Only paths of names and indexes (no wildcards) are taken, see
 * [[SemiStructuredExtractMultiGetJsonObject.canMerge]].
 */
case class SemiStructuredExtractMultiGetJsonObject(json: Expression, paths: Seq[String])
  extends UnaryExpression with ExpectsInputTypes with CodegenFallback {
  import PathInstruction._

  override def child: Expression = json

  override def inputTypes: Seq[AbstractDataType] = Seq(StringType)

  override def dataType: DataType =
    StructType(paths.indices.map(i => StructField(s"_$i", StringType)))

  override def nullable: Boolean = true

  override def prettyName: String = "get_json_object"

  @transient private lazy val parsedPaths = paths.map(JsonPathParser.parse)

  override def eval(input: InternalRow): Any = {
    val jsonStr = json.eval(input).asInstanceOf[UTF8String]
    if (jsonStr == null) {
      return null
    }
    val values = new Array[Any](paths.length)
    // The first JSON value of the text, the part that get_json_object reads, parsed once.
    val tokens = try {
      Utils.tryWithResource(CreateJacksonParser.utf8String(SharedFactory.jsonFactory, jsonStr)) {
        parser =>
          if (parser.nextToken() == null) None else Some(copyValue(parser))
      }
    } catch {
      case _: JsonProcessingException => None
    }
    tokens.foreach { buffer =>
      parsedPaths.zipWithIndex.foreach {
        case (Some(path), i) =>
          val output = new ByteArrayOutputStream()
          val matched = Utils.tryWithResource(buffer.asParser()) { parser =>
            Utils.tryWithResource(
              SharedFactory.jsonFactory.createGenerator(output, JsonEncoding.UTF8)) { generator =>
              parser.nextToken()
              evaluatePath(parser, generator, path)
            }
          }
          if (matched) {
            values(i) = UTF8String.fromBytes(output.toByteArray)
          }
        case _ =>
      }
    }
    new GenericInternalRow(values)
  }

  /**
   * The value at the parser's token, token by token, with numbers kept as a generator copying
   * from the parser writes them (a TokenBuffer's own copy would keep decimals exact).
   */
  private def copyValue(p: JsonParser): TokenBuffer = {
    val buffer = new TokenBuffer(p)
    var depth = 0
    do {
      p.currentToken match {
        case START_OBJECT => buffer.writeStartObject(); depth += 1
        case END_OBJECT => buffer.writeEndObject(); depth -= 1
        case START_ARRAY => buffer.writeStartArray(); depth += 1
        case END_ARRAY => buffer.writeEndArray(); depth -= 1
        case FIELD_NAME => buffer.writeFieldName(p.getCurrentName)
        case VALUE_STRING => buffer.writeString(p.getText)
        case VALUE_NUMBER_INT => p.getNumberType match {
          case NumberType.INT => buffer.writeNumber(p.getIntValue)
          case NumberType.BIG_INTEGER => buffer.writeNumber(p.getBigIntegerValue)
          case _ => buffer.writeNumber(p.getLongValue)
        }
        case VALUE_NUMBER_FLOAT => p.getNumberType match {
          case NumberType.BIG_DECIMAL => buffer.writeNumber(p.getDecimalValue)
          case NumberType.FLOAT => buffer.writeNumber(p.getFloatValue)
          case _ => buffer.writeNumber(p.getDoubleValue)
        }
        case VALUE_TRUE => buffer.writeBoolean(true)
        case VALUE_FALSE => buffer.writeBoolean(false)
        case _ => buffer.writeNull()
      }
    } while (depth > 0 && p.nextToken() != null)
    buffer
  }

  private def arrayIndex(p: JsonParser, f: () => Boolean): Long => Boolean = {
    case _ if p.getCurrentToken == END_ARRAY =>
      false
    case 0 =>
      val dirty = f()
      while (p.nextToken() != END_ARRAY) {
        p.skipChildren()
      }
      dirty
    case i if i > 0 =>
      p.skipChildren()
      p.nextToken()
      arrayIndex(p, f)(i - 1)
  }

  /** GetJsonObject's walk of a path of names and indexes, written as a top-level result is. */
  private def evaluatePath(
      p: JsonParser,
      g: JsonGenerator,
      path: List[PathInstruction]): Boolean = {
    (p.getCurrentToken, path) match {
      case (VALUE_STRING, Nil) =>
        g.writeRaw(p.getText)
        true
      case (_, Nil) =>
        g.copyCurrentStructure(p)
        true
      case (START_OBJECT, Key :: xs) =>
        var dirty = false
        while (p.nextToken() != END_OBJECT) {
          if (dirty) {
            p.skipChildren()
          } else {
            dirty = evaluatePath(p, g, xs)
          }
        }
        dirty
      case (START_ARRAY, Subscript :: Index(idx) :: xs) =>
        p.nextToken()
        arrayIndex(p, () => evaluatePath(p, g, xs))(idx)
      case (FIELD_NAME, Named(name) :: xs) if p.getCurrentName == name =>
        if (p.nextToken() != VALUE_NULL) {
          evaluatePath(p, g, xs)
        } else {
          false
        }
      case _ =>
        p.skipChildren()
        false
    }
  }

  override protected def withNewChildInternal(
      newChild: Expression): SemiStructuredExtractMultiGetJsonObject = copy(json = newChild)
}

object SemiStructuredExtractMultiGetJsonObject {

  /** Whether `path` is a valid JSON path of names and indexes alone. */
  def canMerge(path: String): Boolean =
    JsonPathParser.parse(path).exists(!_.contains(PathInstruction.Wildcard))
}
