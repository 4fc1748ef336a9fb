// Stand-in for the fork's public JSONOptions: stock Spark 3.4 keeps JSONOptions private[sql], and
// the Scala compiler, reading NativeJsonReader's source in a full build, refuses the JSONOptions
// parameter of its constructor outside Spark's packages. Scala callers build the reader here.
package com.nortevik.photon;

import org.apache.spark.sql.catalyst.json.JSONOptions;
import org.apache.spark.sql.types.StructType;

public final class NativeJsonReaderEdge {
  private NativeJsonReaderEdge() {}

  /** A reader over `jsonOptions`, which must be a JSONOptions. */
  public static NativeJsonReader create(
      Object jsonOptions, StructType dataSchema, StructType requiredSchema) {
    return new NativeJsonReader((JSONOptions) jsonOptions, dataSchema, requiredSchema);
  }
}
