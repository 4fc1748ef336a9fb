// Stand-in for the private Spark fork's AccumulatorV2.SerializationProxy, the base of the form an
// accumulator takes when serialized (its type writes and reads its own state). Imported as
// `import org.apache.spark.util.{AccumulatorV2Edge => AccumulatorV2}` beside the stock type.
package org.apache.spark.util

import java.io.{Externalizable, ObjectInput, ObjectOutput}

object AccumulatorV2Edge {

  /**
   * Writes the accumulator's metadata (its name only when `serializeName`) and then its state;
   * reading gives back the accumulator with the same metadata.
   */
  abstract class SerializationProxy[T <: AccumulatorV2[_, _]](private var acc: T)
    extends Externalizable {

    protected def serializeName: Boolean

    protected def writeState(acc: T, out: ObjectOutput): Unit

    protected def readState(in: ObjectInput): T

    override def writeExternal(out: ObjectOutput): Unit = {
      val metadata = acc.metadata
      out.writeObject(
        if (serializeName || metadata == null) metadata else metadata.copy(name = None))
      writeState(acc, out)
    }

    override def readExternal(in: ObjectInput): Unit = {
      val metadata = in.readObject().asInstanceOf[AccumulatorMetadata]
      acc = readState(in)
      acc.metadata = metadata
    }

    protected def readResolve(): Any = acc
  }
}
