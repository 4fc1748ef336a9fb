package org.apache.spark.sql.execution.qrc

/**
 * The outcome of a cache lookup.
 *
 * @param result the cached result, or None on a miss
 * @param executionDuration how long the query that produced the result ran, 0 on a miss
 * @param executionId the execution that made the lookup
 * @param remoteCacheMissReason why the remote tier missed, when it did
 */
case class CacheLookupResult[R](
    result: Option[R],
    executionDuration: Long,
    executionId: String,
    remoteCacheMissReason: Option[RemoteCacheMissReason.Value])

/** Why a lookup in the remote result cache found no result. */
object RemoteCacheMissReason extends Enumeration {
  val MissingMetadata = Value
  val StaleMetadata = Value
  val CacheCollision = Value
  val CacheKeyConstructionError = Value
  val CloudStoreException = Value
  val MissingInlineResults = Value
  val MalformedCacheData = Value
  val UnsupportedResultFormat = Value
  val Unknown = Value
}
