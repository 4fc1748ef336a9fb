// Stand-in for the private Spark fork's SparkJoinRelationBlockId: the block of a join relation
// that an executor broadcast builds once per executor and caches, named by its shuffle and build
// keys. Stock Spark's BlockId is sealed, so no new kind of block id compiles against it from
// Scala; the stand-in is stock Spark's block id named by a free string.
package org.apache.spark

package object storage {
  type SparkJoinRelationBlockId = TestBlockId
}
