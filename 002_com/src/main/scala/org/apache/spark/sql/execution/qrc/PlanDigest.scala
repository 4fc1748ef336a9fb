/*
 * Computes a digest of a canonicalized logical plan by walking it recursively and feeding each
 * value into a MessageDigest in a fixed byte encoding. Numbers are written big-endian at fixed
 * width, byte arrays and strings carry a length prefix, and tree nodes contribute their name plus
 * numbered fields. Values the walk cannot encode are collected rather than thrown, and any
 * collected class turns the result into a PlanDigestFailure. On success the caller's digest,
 * updated in place, is returned.
 */
package org.apache.spark.sql.execution.qrc

import java.nio.ByteBuffer
import java.security.MessageDigest

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.transaction.tahoe.files.{TahoeFileIndex, TahoeLogFileIndex}
import org.apache.hadoop.fs.Path

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.{Alias, AttributeReference, ExprId, Expression}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.FileFormat
import org.apache.spark.sql.types.{Decimal, Metadata}
import org.apache.spark.unsafe.types.UTF8String

private[qrc] object PlanDigest extends Logging {

  /**
   * Digest the canonicalized plan. If any unrecognized tree nodes are found, their classes are
   * returned as a PlanDigestFailure.
   */
  def digestLogicalPlan(
      digest: MessageDigest,
      canonicalized: Canonicalized[LogicalPlan]): Either[PlanDigestFailure, MessageDigest] = {
    // Shared by the whole recursion, so the walk finishes and reports every unrecognized class,
    // not only the first.
    val failures = new ArrayBuffer[Class[_]]()

    digestTree(digest, failures)(canonicalized.plan)
    // On failure the digest has still absorbed the part of the plan already walked.
    if (failures.nonEmpty) Left(PlanDigestFailure(failures)) else Right(digest)
  }

  private def digestTree(
      digest: MessageDigest,
      failures: ArrayBuffer[Class[_]])(tree: Any): Unit = tree match {
    // UTF-8 bytes go through the Array[Byte] case, so "ab" is fed as the int 2 then two bytes; the
    // prefix keeps "a","bc" distinct from "ab","c".
    case s: String => digestTree(digest, failures)(s.getBytes("UTF-8"))
    case s: UTF8String => digestTree(digest, failures)(s.getBytes)
    case p: Path => digestTree(digest, failures)(p.toString.getBytes("UTF-8"))
    case c: Char => digestTree(digest, failures)(c.toString)
    case b: Byte => digest.update(b)
    case b: Array[Byte] =>
      digestTree(digest, failures)(b.length)
      digest.update(b)
    case s: Short =>
      val bytes = new Array[Byte](2)
      ByteBuffer.wrap(bytes).putShort(s)
      digest.update(bytes)
    // ByteBuffer writes big-endian by default, so 1 becomes 00 00 00 01.
    case i: Int =>
      val bytes = new Array[Byte](4)
      ByteBuffer.wrap(bytes).putInt(i)
      digest.update(bytes)
    // Enumeration values are keyed by their numeric id.
    case e: Enumeration#Value =>
      val bytes = new Array[Byte](4)
      ByteBuffer.wrap(bytes).putInt(e.id)
      digest.update(bytes)
    case l: Long =>
      val bytes = new Array[Byte](8)
      ByteBuffer.wrap(bytes).putLong(l)
      digest.update(bytes)
    case f: Float =>
      val bytes = new Array[Byte](4)
      ByteBuffer.wrap(bytes).putFloat(f)
      digest.update(bytes)
    case d: Double =>
      val bytes = new Array[Byte](8)
      ByteBuffer.wrap(bytes).putDouble(d)
      digest.update(bytes)
    case b: Boolean =>
      // A boolean is a single byte, 1 or 0.
      val trueval = 1: Byte
      val falseval = 0: Byte
      digest.update(if (b) trueval else falseval)
    // Decimals are digested through their BigDecimal string form.
    case d: Decimal => digestTree(digest, failures)(d.toBigDecimal.toString())
    // Tried before the TahoeFileIndex case, so an index matching both is keyed by the snapshot
    // version from analysis.
    case index: TahoeLogFileIndex =>
      // Use the version of the snapshot taken at analysis time.
      digestTree(digest, failures)(index.snapshotAtAnalysis.version)
      digestTree(digest, failures)(index.deltaLog.dataPath)
      digestTree(digest, failures)(index.deltaLog.tableId)
      digestTree(digest, failures)(index.rootPaths)
    case index: TahoeFileIndex =>
      digestTree(digest, failures)(index.version)
      digestTree(digest, failures)(index.deltaLog.dataPath)
      digestTree(digest, failures)(index.deltaLog.tableId)
      digestTree(digest, failures)(index.rootPaths)
    // Only the format's simple class name counts, not its settings.
    case f: FileFormat => digestTree(digest, failures)(f.getClass.getSimpleName)
    case e: ExprId => digestTree(digest, failures)(e.id)
    // Handled before the generic Product case so that only these chosen fields are digested.
    case alias: Alias =>
      val Alias(child: Expression, name: String) = alias
      digestTree(digest, failures)(alias.productPrefix)
      digestTree(digest, failures)(child)
      digestTree(digest, failures)(name)
      digestTree(digest, failures)(alias.exprId)
      digestTree(digest, failures)(alias.qualifier)
    // Metadata is not among the fields digested.
    case inst: AttributeReference =>
      digestTree(digest, failures)(inst.productPrefix)
      digestTree(digest, failures)(inst.name)
      digestTree(digest, failures)(inst.dataType)
      digestTree(digest, failures)(inst.nullable)
      digestTree(digest, failures)(inst.exprId)
      digestTree(digest, failures)(inst.qualifier)
    // The element count precedes the elements, so nested sequences stay unambiguous.
    case s: Seq[_] =>
      digestTree(digest, failures)(s.length)
      s.foreach(digestTree(digest, failures))
    // Array[Byte] was matched earlier; other arrays and iterables digest the same as a Seq of
    // their elements.
    case a: Array[_] =>
      digestTree(digest, failures)(a.toSeq)
    case i: Iterable[_] =>
      digestTree(digest, failures)(i.toSeq)
    case product: Product =>
      digestTree(digest, failures)(product.productPrefix)
      // Each non-null element is prefixed with its position.
      for (i <- 0 until product.productArity if product.productElement(i) != null) {
        digest.update(i.toByte)
        digestTree(digest, failures)(product.productElement(i))
      }
    case _: Metadata =>
      // Metadata is not taken into account for the digest.
    case cls: Class[_] => digestTree(digest, failures)(cls.getCanonicalName)
    // Nulls reached outside a product field, such as inside a sequence, are reported as failures.
    case null => failures.append(classOf[Null])
    // Any other type cannot be encoded and is recorded as a failure.
    case other => failures.append(other.getClass)
  }
}
