package org.apache.spark.sql.serialization.marshaller

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.reflect.runtime.universe._

import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.Message

import org.apache.spark.sql.types.DataType

/**
 * Writes Scala objects as protobuf messages and reads them back, by the [[Mapping]]s and
 * [[CustomizedMapping]]s made so far. A mapped case class is written field by field: each field
 * of its constructor goes to the message's field of the same name in snake case (a field the
 * message lacks is left out, and reads back as the field's default, or null), Options to optional
 * fields, Seqs to repeated fields, Maps to map fields, and mapped types to their messages, or
 * through their marshaller. Numbers of any size (BigInt) are written as decimal strings and data
 * types as their JSON.
 */
object Marshaller {

  /** A Scala type, the protobuf type it is written as, and the marshaller that writes it. */
  private case class Entry(scalaType: Type, protoType: Type, marshaller: Option[CustomMarshaller])

  private val mirror = runtimeMirror(getClass.getClassLoader)

  private val entries = ArrayBuffer[Entry]()

  /** Maps `scalaType` to `protoType`; a later mapping of the same Scala type takes its place. */
  private[marshaller] def register(
      scalaType: Type,
      protoType: Type,
      marshallerType: Option[Type]): Unit = synchronized {
    val marshaller = marshallerType.map { t =>
      mirror.runtimeClass(t.typeSymbol.asClass).getConstructor().newInstance()
        .asInstanceOf[CustomMarshaller]
    }
    entries += Entry(scalaType, protoType, marshaller)
  }

  private def entryOf(tpe: Type): Option[Entry] = synchronized {
    entries.reverseIterator.find(_.scalaType =:= tpe)
  }

  /** `obj` written as the protobuf type its type is mapped to. */
  def toProtobuf[S: TypeTag, P](obj: S): P = toProto(obj, typeOf[S]).asInstanceOf[P]

  /** The object that `proto` was written from, of the Scala type its protobuf type is mapped to. */
  def fromProtobuf[P: TypeTag, S](proto: P): S = {
    val scalaType = synchronized {
      entries.reverseIterator.find(_.protoType =:= typeOf[P]).get.scalaType
    }
    fromProto(proto, scalaType).asInstanceOf[S]
  }

  private def toProto(value: Any, tpe: Type): Any = entryOf(tpe) match {
    case Some(Entry(_, _, Some(marshaller))) => marshaller.toProtobufAny(value)
    case Some(Entry(_, protoType, None)) => toMessage(value.asInstanceOf[Product], tpe, protoType)
    case None => value match {
      case b: BigInt => b.toString
      case d: DataType => d.json
      case other => other
    }
  }

  private def fromProto(proto: Any, tpe: Type): Any = entryOf(tpe) match {
    case Some(Entry(_, _, Some(marshaller))) => marshaller.fromProtobufAny(proto)
    case Some(Entry(_, _, None)) => fromMessage(proto.asInstanceOf[Message], tpe)
    case None if tpe =:= typeOf[BigInt] => BigInt(proto.asInstanceOf[String])
    case None if tpe <:< typeOf[DataType] => DataType.fromJson(proto.asInstanceOf[String])
    case None => proto
  }

  /** The parameters of the primary constructor of the case class `tpe`. */
  private def constructorParams(tpe: Type): Seq[(String, Type)] = {
    val constructor = tpe.decl(termNames.CONSTRUCTOR).alternatives
      .collectFirst { case m: MethodSymbol if m.isPrimaryConstructor => m }.get
    constructor.paramLists.head.map(p => p.name.decodedName.toString -> p.typeSignatureIn(tpe))
  }

  private def snakeCase(name: String): String =
    name.flatMap(c => if (c.isUpper) s"_${c.toLower}" else c.toString)

  private def toMessage(obj: Product, tpe: Type, protoType: Type): Message = {
    val builder = mirror.runtimeClass(protoType.typeSymbol.asClass).getMethod("newBuilder")
      .invoke(null).asInstanceOf[Message.Builder]
    constructorParams(tpe).zipWithIndex.foreach { case ((name, paramType), i) =>
      Option(builder.getDescriptorForType.findFieldByName(snakeCase(name))).foreach { field =>
        setField(builder, field, obj.productElement(i), paramType)
      }
    }
    builder.build()
  }

  private def setField(
      builder: Message.Builder,
      field: FieldDescriptor,
      value: Any,
      tpe: Type): Unit = {
    if (value == null) {
      // Nothing to write.
    } else if (tpe <:< typeOf[Option[_]]) {
      value.asInstanceOf[Option[Any]].foreach(setField(builder, field, _, tpe.typeArgs.head))
    } else if (entryOf(tpe).isEmpty && field.isMapField) {
      val Seq(keyType, valueType) = tpe.typeArgs
      value.asInstanceOf[Map[Any, Any]].foreach { case (k, v) =>
        val entry = builder.newBuilderForField(field)
        val entryFields = entry.getDescriptorForType
        entry.setField(entryFields.findFieldByName("key"), toProto(k, keyType))
        entry.setField(entryFields.findFieldByName("value"), toProto(v, valueType))
        builder.addRepeatedField(field, entry.build())
      }
    } else if (entryOf(tpe).isEmpty && field.isRepeated) {
      value.asInstanceOf[Seq[Any]].foreach { element =>
        builder.addRepeatedField(field, toProto(element, tpe.typeArgs.head))
      }
    } else if (field.isRepeated) {
      toProto(value, tpe).asInstanceOf[Seq[Any]].foreach(builder.addRepeatedField(field, _))
    } else {
      builder.setField(field, toProto(value, tpe))
    }
  }

  private def fromMessage(message: Message, tpe: Type): Any = {
    val cls = mirror.runtimeClass(tpe.typeSymbol.asClass)
    val params = constructorParams(tpe)
    lazy val companion = Class.forName(cls.getName + "$", true, cls.getClassLoader)
    def default(i: Int): Option[AnyRef] =
      companion.getMethods.find(_.getName == s"$$lessinit$$greater$$default$$${i + 1}")
        .map(_.invoke(companion.getField("MODULE$").get(null)))
    val args = params.zipWithIndex.map { case ((name, paramType), i) =>
      Option(message.getDescriptorForType.findFieldByName(snakeCase(name))) match {
        case Some(field) => getField(message, field, paramType, default(i))
        case None => default(i).orNull
      }
    }
    cls.getConstructors.find(_.getParameterCount == params.size).get
      .newInstance(args.map(_.asInstanceOf[AnyRef]): _*)
  }

  private def getField(
      message: Message,
      field: FieldDescriptor,
      tpe: Type,
      default: => Option[AnyRef]): Any = {
    if (tpe <:< typeOf[Option[_]]) {
      if (!field.isRepeated && !message.hasField(field)) {
        None
      } else {
        Some(getField(message, field, tpe.typeArgs.head, None))
      }
    } else if (field.isRepeated) {
      val elements = message.getField(field).asInstanceOf[java.util.List[Any]].asScala.toList
      if (entryOf(tpe).isDefined) {
        fromProto(elements, tpe)
      } else if (field.isMapField) {
        val Seq(keyType, valueType) = tpe.typeArgs
        elements.map { case entry: Message =>
          val entryFields = entry.getDescriptorForType
          fromProto(entry.getField(entryFields.findFieldByName("key")), keyType) ->
            fromProto(entry.getField(entryFields.findFieldByName("value")), valueType)
        }.toMap
      } else {
        elements.map(fromProto(_, tpe.typeArgs.head))
      }
    } else if (!message.hasField(field) && default.isDefined) {
      default.get
    } else if (!message.hasField(field) && field.getJavaType == FieldDescriptor.JavaType.MESSAGE) {
      null
    } else {
      fromProto(message.getField(field), tpe)
    }
  }
}
