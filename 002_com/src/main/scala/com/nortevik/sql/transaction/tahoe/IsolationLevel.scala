package com.nortevik.sql.transaction.tahoe

/**
 * Trait representing the different isolation levels that queries can be run with (from
 * strictest to loosest).
 */
sealed trait IsolationLevel {
  /**
   * Case objects' runtime class names end in "$" (e.g. "Serializable$"), so stripping it yields
   * the plain name that fromString matches against.
   */
  override def toString(): String = getClass.getSimpleName.stripSuffix("$")
}

/** Serializable level guarantees serializable writes and reads */
case object Serializable extends IsolationLevel

/** WriteSerializable level allows reads to be non-serializable (e.g. snapshot reads) */
case object WriteSerializable extends IsolationLevel

/** Snapshot isolation level allows write-write conflicts */
case object SnapshotIsolation extends IsolationLevel

object IsolationLevel {
  val DEFAULT = WriteSerializable

  val allLevelsInDescOrder: Seq[IsolationLevel] = Seq(Serializable, WriteSerializable,
    SnapshotIsolation)

  val validTableIsolationLevels: Set[IsolationLevel] = Set(Serializable, WriteSerializable)

  def fromString(s: String): IsolationLevel = {
    // Matching ignores case, so "serializable" resolves; an unknown name throws instead of falling
    // back to DEFAULT.
    allLevelsInDescOrder.find(_.toString.equalsIgnoreCase(s))
      .getOrElse(throw DeltaErrors.invalidIsolationLevelException(s))
  }
}
