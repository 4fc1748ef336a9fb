package com.nortevik.sql.transaction.tahoe.util

// scalastyle:off import.ordering.noEmptyLine
import java.lang.reflect.{Field, Method, Modifier}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.control.NonFatal

import com.nortevik.sql.transaction.tahoe.DeletionVectorTransformer

/**
 * Lazy vals appear as an initializer method (`methodName$lzycompute`) and a getter
 * (`methodName`) in the compiled class.
 *
 * Lazy vals defined in a class will appear as a Java member in the object (initialized to the
 * default value). Classes whose lazy vals should be computed eagerly are annotated with
 * [[InitLazyValDuringSparkStartup]], or the annotation is put on the lazy val itself.
 *
 * [[InitLazyValDuringSparkStartupHelper]] finds the initializers of such lazy vals on singleton
 * objects and invokes them.
 */
// Thrown when one or more lazy val initializers fail.
class InitLazyValDuringSparkStartupException(msg: String, cause: Throwable)
    extends ReflectiveOperationException(msg, cause)

object InitLazyValDuringSparkStartupHelper {

  // Package objects are found through reflection as `${package}.package$`.
  private val KNOWN_ANNOTATED_PACKAGE_OBJECT_NAMES = Seq("com.nortevik.sql.transaction.tahoe.implicits")
  private val INITIALIZER_FUNCTION_SUFFIX = "$lzycompute"
  private val PACKAGE_OBJECT_SUFFIX = "package$"

  // This is a list of singletons that have lazy vals annotated.
  // If your code added the annotation to class X, you need to add X (or its companion object) here.
  lazy private val KNOWN_ANNOTATED_SINGLETONS: Seq[Object] = {
    Seq(
      com.nortevik.sql.transaction.tahoe.DeltaUDF,
      com.nortevik.sql.transaction.tahoe.actions.Action,
      com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor,
      com.nortevik.sql.transaction.tahoe.actions.SingleAction,
      com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetData,
      com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetResult,
      com.nortevik.sql.transaction.tahoe.stats.DeletedRecordCountsHistogramEdge,
      com.nortevik.sql.transaction.tahoe.stats.skipping.DataSkippingReaderV2SnapshotReconstructionWithDeletionVectors,
      DeletionVectorTransformer)
  }

  /**
   * Returns the known singleton objects with [[InitLazyValDuringSparkStartup]] lazy vals,
   * together with the known package objects.
   */
  lazy val KNOWN_ANNOTATED_OBJECTS: Seq[Object] = {
    val classLoader = getClass.getClassLoader
    val packageObjects = KNOWN_ANNOTATED_PACKAGE_OBJECT_NAMES
        .map(_ + "." + PACKAGE_OBJECT_SUFFIX)
        // Load with the same class loader as this object.
        .map(classLoader.loadClass)
        .flatMap(getSingletonInstance)
    val allSingletons = KNOWN_ANNOTATED_SINGLETONS ++ packageObjects
    // Just in case we supplied something that is not a singleton.
    allSingletons.foreach { singleton =>
      // Fails with `IllegalArgumentException`, and nothing is initialized.
      require(isSingletonInstance(singleton), s"${singleton.getClass.getName} is not a singleton")
    }
    allSingletons
  }

  /** Sorted names of the lazy val initializers of the known singletons. */
  def knownInitializersToStrings(): Seq[String] = initializersToStrings(KNOWN_ANNOTATED_OBJECTS : _*)

  def initializersToStrings(singletons: Object*): Seq[String] = {
    def getFullName(m: Method): String = {
      val className = m.getDeclaringClass.getName
      // Package objects will be listed as ${package}.package$
      if (className.endsWith(PACKAGE_OBJECT_SUFFIX)) {
        // Methods of package objects are listed by bare name, without the `package$` class name.
        m.getName
      } else {
        className + "." + m.getName
      }
    }

    singletons
        .flatMap(getAnnotatedLazyValInitializers)
        .map(getFullName).sorted
        .map {
          // Sorting happens before the suffix is stripped. For example, `a.B$.x$lzycompute`
          // becomes `a.B$.x`.
          case name if name.endsWith(INITIALIZER_FUNCTION_SUFFIX) =>
            name.dropRight(INITIALIZER_FUNCTION_SUFFIX.size)
          case s => s
        }
  }

  /**
   * Calls initializers for the known objects in [[KNOWN_ANNOTATED_OBJECTS]].
   */
  def invokeKnownInitializers(): Unit =
    invokeInitializersForAnnotatedFieldsOf(this.KNOWN_ANNOTATED_OBJECTS)

  /**
   * Calls initializers for lazy vals of `singletons`, defined in the class or any ancestor.
   * @throws InitLazyValDuringSparkStartupException if there is an error.
   */
  def invokeInitializersForAnnotatedFieldsOf(singletons: Seq[Object]): Unit = {
    // Failures are collected rather than thrown, so every initializer of every singleton still
    // runs. The first failure becomes the cause and the rest are attached as suppressed. Each
    // failure is already wrapped by `invokeInitializer`.
    val thrown = ArrayBuffer.empty[Throwable]
    singletons.foreach { singleton =>
      getAnnotatedLazyValInitializers(singleton).foreach { initializer =>
        try {
          invokeInitializer(singleton, initializer)
        } catch {
          case NonFatal(e) =>
            thrown.append(e)
        }
      }
    }
    if (thrown.nonEmpty) {
      val e = new InitLazyValDuringSparkStartupException("Error invoking one or more initializers",
        thrown.head)
      thrown.tail.foreach(e.addSuppressed)
      throw e
    }
  }

  /** Calls `initializer` on `singleton`. */
  def invokeInitializer(singleton: Object, initializer: Method): Unit = {
    try {
      // Initializers are usually not public, so access checks must be lifted before `invoke`.
      initializer.setAccessible(true)
      initializer.invoke(singleton)
    } catch {
      case NonFatal(e) =>
        throw new InitLazyValDuringSparkStartupException(s"Error invoking " +
          s"${singleton.getClass.getName}.${initializer.getName}", e)
    }
  }

  /**
   * Returns the singleton instance for the given `cls` (the class of the object). If no such
   * instance exists (perhaps `cls` is an ordinary class), then returns None.
   */
  def getSingletonInstance(cls: Class[_]): Option[Object] = {
    val field: Option[Field] = try {
      Some(cls.getDeclaredField("MODULE$"))
    } catch {
      case _: NoSuchFieldException =>
        None
    }

    // Keep only a static module field whose type is `cls` itself.
    field.filter(isStatic).filter(_.getType == cls).map { f =>
      // Get instance value
      f.get(null)
    }
  }

  /** True if `o` is the unique instance of its class. */
  def isSingletonInstance(o: Object): Boolean =
    // Uses reference identity: another instance of the same class does not count.
    getSingletonInstance(o.getClass).exists(_.eq(o))

  /**
   * Returns a list of initializer methods (no-arg functions) associated with a lazy val defined in
   * the class or an ancestor and are declared in the class or an ancestor which is annotated with
   * [[InitLazyValDuringSparkStartup]].
   *
   * @param singleton Initializers for the unique instance this object will be returned.
   */
  def getAnnotatedLazyValInitializers(singleton: Object): Seq[Method] = {
    // Each ancestor is checked with its own flag, so fields declared in an annotated class count
    // even when the singleton's class is a subclass of it. Other fields count only if they are
    // annotated themselves or their type has an annotated ancestor.
    ancestorsOf(singleton.getClass).flatMap { case (c, classAnnotated) =>
      // We include synthetic fields as lazy vals seem to be synthetic.
      c.getDeclaredFields.filterNot(isStatic).filter {
        // Lazy val is of a type that extends an @Annotated class
        f => classAnnotated || isAnnotated(f) || ancestorsOf(f.getType).exists { case (_, a) => a }
      }.flatMap { f =>
        // Find corresponding initializer method, if present.
        // This throws an exception rather than return Option if the method is not present.
        val lzyComputeMethod: Option[Method] = try {
          // The initializer is looked up only in the class that declares the field. A field with
          // no matching non-static `$lzycompute` of the same return type is skipped.
          Some(c.getDeclaredMethod(f.getName + INITIALIZER_FUNCTION_SUFFIX))
        } catch {
          case _: NoSuchMethodException => None
        }
        // If `f` is a lazy val then type of the initializer matches type of `f`.
        lzyComputeMethod.filterNot(isStatic).filter(_.getReturnType == f.getType)
      }
    }
  }

  private def isAnnotated(cls: Class[_]): Boolean =
    cls.getDeclaredAnnotation(classOf[InitLazyValDuringSparkStartup]) != null
  private def isAnnotated(field: Field): Boolean =
    field.getAnnotation(classOf[InitLazyValDuringSparkStartup]) != null

  /** For a given class `cls`, list all (super-class or interface) ancestors.
   * The returned value also indicates whether the [[InitLazyValDuringSparkStartup]] annotation
   * appears on the class definition.
   *
   * If the DeltaLog class is defined as
   * ```
   * @InitLazyValDuringSparkStartup
   * class A {}
   * trait B
   * class DeltaLog extends A with B {}
   * ```
   * then `ancestorsOf(classOf[DeltaLog])` would return a list containing `(classOf[DeltaLog], false),
   * (classOf[A], true)` and `(classOf[B], false)` in some order.
   */
  private def ancestorsOf(cls: Class[_]): Seq[(Class[_], Boolean)] = {
    // The flag for a class is true when the class or any interface it implements (transitively) is
    // annotated. A superclass's flag is not passed down, so a subclass of an annotated class is
    // stored with false while the superclass keeps true. Because it is a set, a class reached
    // through several paths appears once.
    val ancestors = mutable.Set[(Class[_], Boolean)]()
    recurse(cls, ancestors)

    // Returns if c is annotated, directly or through one of its interfaces.
    def recurse(c: Class[_], ancestors: mutable.Set[(Class[_], Boolean)]): Boolean = {
      Option(c.getSuperclass).foreach(s => recurse(s, ancestors))
      val indirectlyAnnotated = c.getInterfaces.map { i =>
        recurse(i, ancestors)
      }.exists(identity)

      val annotated = indirectlyAnnotated || isAnnotated(c)
      ancestors += c -> annotated
      annotated
    }
    ancestors.toSeq
  }

  private def isStatic(field: Field): Boolean = Modifier.isStatic(field.getModifiers)
  private def isStatic(method: Method): Boolean = Modifier.isStatic(method.getModifiers)
}
