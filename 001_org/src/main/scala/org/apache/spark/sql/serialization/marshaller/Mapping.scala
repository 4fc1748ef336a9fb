package org.apache.spark.sql.serialization.marshaller

import scala.reflect.runtime.universe._

/**
 * Maps the Scala type `S` to the protobuf message `P` that [[Marshaller]] writes it as, field by
 * field. Made once, before the first object is written (e.g. in a list of the mappings of a
 * format).
 */
class Mapping[S: TypeTag, P: TypeTag] {
  Marshaller.register(typeOf[S], typeOf[P], None)
}

/**
 * Maps the Scala type `S` to the protobuf type `P`, written and read by the [[CustomMarshaller]]
 * of type `marshallerType` (a class with a constructor without parameters).
 */
class CustomizedMapping[S: TypeTag, P: TypeTag](marshallerType: Type) {
  Marshaller.register(typeOf[S], typeOf[P], Some(marshallerType))
}
