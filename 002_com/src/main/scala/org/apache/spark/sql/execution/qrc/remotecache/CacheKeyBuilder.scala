package org.apache.spark.sql.execution.qrc.remotecache

import java.security.MessageDigest

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.qrc.{Canonicalized, PlanDigest}

/**
  * The components that should be used to generate the remote cache key.
  */
private case class CacheKeyComponents(
  plan: Canonicalized[LogicalPlan],
  tables: Seq[(TableIdentifier, Long)],
  metadata: Map[String, String]
)

/**
  * Builds a remote cache key from the cache key components.
  *
  * The logic of this class is pretty straight-forward: it digests each component separately, then combines the hash
  * of each component to a single value, and finally converts it to a hex string.
  *
  * As it is a pretty generic operation, a digest factory must be provided on construction time.
  *
  * @param digestFactory digest factory
  */
private class CacheKeyBuilder(digestFactory: () => MessageDigest) {

  /**
    * Tries to build a cache key for the given components.
    *
    * @param components the cache key components instance
    * @return Some(string) if a cache key could be calculated for these components, or None otherwise
    */
  def tryBuildCacheKey(components: CacheKeyComponents): Option[String] = {
    tryDigestCacheKeyComponents(components).map { componentHashes =>
      digestToHex(merge(componentHashes: _*))
    }
  }

  /**
    * Tries to digest the given cache key components instance. If the plan is cacheable, it will return a Some instance
    * with a sequence of byte arrays, representing the hashes of each component (in this case, the plan, tables and
    * metadata). Otherwise it will return None.
    */
  private def tryDigestCacheKeyComponents(
    components: CacheKeyComponents
  ): Option[Seq[Array[Byte]]] = {
    tryDigestPlan(components.plan).map { plan =>
      plan :: digestTables(components.tables) :: digestMetadata(components.metadata) :: Nil
    }
  }

  /**
    * Tries to digest the given plan.
    * If the plan is eligible to caching, will return a Some instance with the digest.
    * Otherwise, will return None.
    */
  private def tryDigestPlan(plan: Canonicalized[LogicalPlan]): Option[Array[Byte]] = {
    // A fresh digest per call, since MessageDigest keeps state. A failed plan digest gives None,
    // and then no key is built at all.
    PlanDigest
      .digestLogicalPlan(digestFactory(), plan)
      .toOption
      .map(_.digest())
  }

  /**
    * Digests the given tables. The hash is based on the concatenation of the tables in canonical order.
    *
    * @return the digest of the tables
    */
  private def digestTables(tables: Seq[(TableIdentifier, Long)]): Array[Byte] = {
    // Each entry's string includes the table version, so a version bump yields a different key.
    val identifierStrings = tables.map(_.toString)
    // Sorting makes the key independent of the order in which tables are supplied.
    val canonicalOrder = identifierStrings.sorted
    // adding a new line to make sure we do not end up with
    // (["ab", "c"].hash == ["a", "bc"].hash)
    val newlineSeparated = canonicalOrder.mkString("\n")
    // Empty tables still yield the digest of zero bytes.
    digestFactory().digest(newlineSeparated.getBytes("UTF-8"))
  }

  /**
    * Digests the given metadata. The hash is based on the alphabetically-ordered concatenation of key-value pairs.
    *
    * @param metadata the metadata to use
    * @return the digest of the metadata
    */
  private def digestMetadata(metadata: Map[String, String]): Array[Byte] = {
    val md = digestFactory()
    // generating canonical order (alphabetical order according to the keys)
    val canonicalOrder = metadata.toSeq.sorted
    // Map keys are unique, so sorting the pairs orders them by key alone.
    val metadataStrings = canonicalOrder.map(_.toString)
    // adding a new line to make sure we do not end up with (key1:val12).hash == (key1:val1, 2:).hash
    val newlineSeparated = metadataStrings.mkString("\n")
    md.digest(newlineSeparated.getBytes("UTF-8"))
  }

  /**
    * Merges the given digests to a single digest.
    */
  private def merge(digests: Array[Byte]*): Array[Byte] = {
    val md = digestFactory()
    // Digests are joined without separators; each is a full digest of the same algorithm, so the
    // boundaries are unambiguous. Order (plan, tables, metadata) is part of the key.
    digests.foreach { d => md.update(d) }
    md.digest()
  }

  /**
    * Converts the given digest to a hex string.
    */
  private def digestToHex(digest: Array[Byte]): String = {
    // Two hex characters per byte; SHA-256's 32 bytes give 64 characters.
    val sb = new StringBuilder(digest.length * 2)
    for (b <- digest) {
      // Byte is signed, but the formatter prints negatives as unsigned two-digit hex, so -1
      // becomes "ff", not "-1".
      sb ++= f"$b%02x"
    }
    sb.toString
  }
}

private object CacheKeyBuilder {

  /**
    * Gets a cache key builder that uses SHA-256 as the underlying digest method.
    */
  def getSha256CacheKeyBuilder: CacheKeyBuilder = new CacheKeyBuilder(() => MessageDigest.getInstance("SHA-256"))
}
