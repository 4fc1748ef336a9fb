package com.nortevik.service

import java.io._
import java.net.{URL, URLClassLoader}
import java.security.CodeSource
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.control.NonFatal

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import org.apache.commons.io.{FileUtils, IOUtils}
import org.apache.xbean.asm9.{ClassReader, ClassWriter}
import org.apache.xbean.asm9.commons.{ClassRemapper, SimpleRemapper}

import org.apache.spark.SparkEnv
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.{UtilsEdge => Utils}
import org.apache.spark.sql.SparkSessionEdge._

import com.nortevik.spark.util.SparkClientContext
import com.nortevik.sql.DatabricksSQLConf

trait SparkServiceClassSync {
  def checkSynced(sess: SparkSession, name: String): Unit
  def shadeAndSync(cls: Class[_], sessionUUID: String): Class[_]
  def getShadedNameInfix(sessionUUID: String): String = {
    // Builds the infix inserted into shaded names. A session UUID "0a1b2c3d-4e5f-..." loses its
    // dashes and keeps 10 characters, giving "$client0a1b2c3d4e$$", since "$$" in the interpolator
    // emits one "$".
    s"$$client${sessionUUID.replace("-", "").take(10)}$$$$"
  }

  def isAnonClass(name: String): Boolean = {
    // note, this assumes no nested classes
    name.contains("$$") &&
      (name.startsWith("org.apache.spark.") || name.startsWith("com.nortevik."))
  }
}

object SparkServiceClassSync extends SparkServiceClassSync with Logging {
  private def syncEnabled: Boolean = {
    SparkSession.active.conf.get(
      DatabricksSQLConf.SPARK_SERVICE_CLIENT_SYNC_ANONYMOUS_FUNCTIONS.key).toBoolean
  }

  private def checkDeps: Boolean = {
    SparkSession.active.conf.get(
      DatabricksSQLConf.SPARK_SERVICE_CLIENT_CHECK_DEPS.key).toBoolean
  }

  private def autoAddDeps: Boolean = {
    SparkSession.active.conf.get(
      DatabricksSQLConf.SPARK_SERVICE_CLIENT_AUTO_ADD_DEPS.key).toBoolean
  }

  // The root directory where Spark classes are loaded from. This could be a path to a directory
  // of class files, or a path to a JAR file.
  val (sparkRoot: String, isPackageBuild: Boolean) =
    try {
      val parent = new File(
        Utils.classForName("org.apache.spark.SparkContext")
          .getProtectionDomain
          .getCodeSource
          .getLocation
          .getPath
      ).getParentFile
      // Under sbt the parent is core/target/<dir>, so three levels up is the project root.
      if (parent.getAbsolutePath.contains("/core/target/")) {
        // We are is a development session launched from project root using Sbt. The parent is
        // actually a directory containing project class files, and the real root is further up.
        val root = parent.getParentFile.getParentFile.getParentFile.getAbsolutePath
        logInfo("Looks like we're in a sbt session, setting Spark class root to " + root)
        (root, false)
      } else {
        // Other known cases:
        // We are in a runnable distribution, spark jars should be loaded from some directory
        // We are in the REPL, classes are stored in REPL-specific directories
        // We are in the packaged DBConnect jar.
        val name = parent.getName
        (parent.getAbsolutePath, name == "jars")
      }
    } catch {
      case NonFatal(e) =>
        logWarning("Could not determine Spark jar root", e)
        ("/", false)
    }
  logInfo(s"Spark class root: $sparkRoot, isPackageBuild: $isPackageBuild")

  // A map from original anonymous class -> sync'ed anonymous class
  private[service] val shadingMap = new ConcurrentHashMap[Class[_], Class[_]]()

  // Map of URLs scanned to anonymous classes present in the URL.
  private val anonClassesAtURL: LoadingCache[URL, Seq[String]] = {
    // Entries are never refreshed, so class files added to a directory after its first scan are
    // not seen.
    val cacher = new CacheLoader[URL, Seq[String]] {
      override def load(url: URL): Seq[String] = {
        val file = new File(url.getPath)
        var classes: List[String] = Nil
        if (file.isDirectory) {
          // The trailing separator makes the stripped path start at the package root.
          val prefix = file.getAbsolutePath + File.separator
          FileUtils.listFiles(file, Array("class"), true).asScala.foreach { f =>
            // Only nested or anonymous classes are recorded, because shading groups are found by
            // "$$" names.
            if (f.getName.contains("$$")) {
              classes = classPathToName(normalizePlatformPath(
                f.getAbsolutePath.stripPrefix(prefix))) :: classes
            }
          }
        } else {
          classesInJar(url.getPath).foreach { cls =>
            if (cls.contains("$$")) {
              classes = cls :: classes
            }
          }
        }
        classes
      }
    }
    CacheBuilder.newBuilder().build[URL, Seq[String]](cacher)
  }

  /**
   * Caches every class name per jar path, not only "$$" ones, because jarHasClass needs the full
   * set.
   */
  private val classesInJar: LoadingCache[String, Set[String]] = {
    val cacher = new CacheLoader[String, Set[String]] {
      override def load(path: String): Set[String] = {
        val zipFile = new ZipFile(path)
        try {
          val entries = zipFile.entries()
          var classes: List[String] = Nil
          while (entries.hasMoreElements) {
            val f = entries.nextElement().getName
            if (f.endsWith(".class")) {
              classes = classPathToName(normalizePlatformPath(f)) :: classes
            }
          }
          classes.toSet
        } finally {
          zipFile.close()
        }
      }
    }
    CacheBuilder.newBuilder().build[String, Set[String]](cacher)
  }

  /**
   * The environment variable overrides the resource path of the exempt-jar list.
   */
  private val jarListPath = Option(System.getenv("DB_CONNECT_NO_SYNC_JARS")).getOrElse(
     "/dbconnect/DBConnectJarList.txt")
  /**
   * Read once. Any read failure leaves the set empty, so no jar is exempt.
   */
  private lazy val jarsInDBConnectPkg: Set[String] = try {
    Utils.tryWithResource(getClass.getResourceAsStream(jarListPath)) { input =>
      Source.fromInputStream(input).getLines().map(_.trim).filter(_.nonEmpty)
        .filterNot(_.startsWith("#")).toSet
    }} catch {
      case NonFatal(e) =>
        logWarning(s"Failed to read jars from file $jarListPath", e)
        Set.empty[String]
    }

  private def normalizePlatformPath(path: String): String =
    path.replace(File.separator, "/")

  private def classPathToName(classFilePath: String): String =
    classFilePath.replace("/", ".").stripSuffix(".class")

  private def jarHasClass(jar: String, className: String): Boolean = {
    classesInJar(jar).contains(className)
  }

  /**
   * Throws an exception if a client-local class is being used without a matching sc.addJar().
   */
  override def checkSynced(sess: SparkSession, name: String): Unit = {
    // Don't bother errantly checking all the Scala types and generated code. This won't match
    // if users define their own class starting with java.* or scala.*.
    if (name.startsWith("scala.") || name.startsWith("java.") || name.startsWith("$")) return

    val source: CodeSource = Utils.classForName(name).getProtectionDomain.getCodeSource
    if (source == null) return  // Generated or system class?
    val src = new File(source.getLocation.getPath)
    // If the root could not be determined it is "/", so every class counts as a Spark class and no
    // check is made.
    if (src.getAbsolutePath.startsWith(sparkRoot)) {
      // Spark class
      return
    }
    if (jarsInDBConnectPkg.contains(src.getName)) {
      // A JAR provided by the DBConnect package
      return
    }
    if (src.isDirectory) {
      // A synced jar holding the same class name is enough, even though the local copy comes from
      // a directory.
      if (!SparkClientContext.jarsToSyncForClient(sess.sessionUUID)
            .find(jar => jarHasClass(jar.getAbsolutePath, name))
            .isEmpty) {
        logWarning(s"Class $name is loaded from file locally but uploaded in jar file")
        return
      }
      if (checkDeps) {
        throw new DependencyCheckWarning(needsPackagingMessage(name, src))
      } else {
        logWarning(needsPackagingMessage(name, src))
        return
      }
    }
    // Jars match only by identical absolute path.
    if (!clientHasJarToSync(sess, src)) {
      if (autoAddDeps) {
        logWarning(s"""Calling sc.addJar("${src}") automatically for $name (experimental). """ +
          "Consider calling sc.addJar() explicitly in your code.")
        sess.sparkContext.addJar(src.getAbsolutePath)
        // addJar must register the jar for this session's sync list, or the check would repeat on
        // the next class.
        assert(clientHasJarToSync(sess, src))
      } else {
        if (isPackageBuild && checkDeps) {
          // Note: we break early here only for packaged builds to avoid breaking compatibility
          // in other environments (e.g., spark-shell). It remains to be seen whether we should
          // enable strict dependency checking for those other envs as well.
          throw new DependencyCheckWarning(needsSyncMessage(name, src))
        } else {
          logWarning(needsSyncMessage(name, src))
        }
      }
    }
  }

  private def clientHasJarToSync(sess: SparkSession, src: File): Boolean = {
    SparkClientContext.jarsToSyncForClient(sess.sessionUUID)
      .find((jar: File) => jar.getAbsolutePath == src.getAbsolutePath)
      .nonEmpty
  }

  private def needsPackagingMessage(cls: String, dir: File): String = {
    s"The java class $cls may not be present on the remote cluster. It can be found in " +
      s"$dir. To resolve this, package the classes in $dir into a jar file and then call " +
      """sc.addJar() on the package jar. """ +
      "You can disable this check by setting the SQL conf " +
      """spark.databricks.service.client.checkDeps=false."""
  }

  private def needsSyncMessage(cls: String, jar: File): String = {
    s"""The java class $cls may not be present on the remote cluster. To resolve this, """ +
    s"""call sc.addJar("$jar") or, for pyspark, sc._jsc.addJar("$jar") """ +
    "to add the class jar to the cluster. " +
    "You can disable this check by setting the SQL conf " +
    """spark.databricks.service.client.checkDeps=false. """ +
    "To automatically add these deps (experimental), set " +
    """spark.databricks.service.client.autoAddDeps=true."""
  }

  def replClassDir(sess: SparkSession): File = {
    val dir = sess.conf.getOption("spark.repl.class.outputDir")
      .map { p => new File(p) }
      .getOrElse {
        new File(Utils.getLocalDir(SparkEnv.get.conf), s"client-classdir-${sess.sessionUUID}")
      }
    if (!dir.exists()) {
      dir.mkdirs()
    }
    dir
  }

  def findClassFiles(classDir: File): Set[File] = {
    // A null extension list means every file, at any depth.
    FileUtils.listFiles(classDir, null, true).asScala.toSet
  }

  override def shadeAndSync(cls: Class[_], sessionUUID: String): Class[_] = {
    // A Spark class is on the server as it is, as checkSynced takes it: e.g. the anonymous state
    // lock of the RDD that groupByKey's functions reach through their PairRDDFunctions.
    val source = cls.getProtectionDomain.getCodeSource
    if (!syncEnabled || (source != null &&
        new File(source.getLocation.getPath).getAbsolutePath.startsWith(sparkRoot))) {
      return cls
    }
    // Any class of an already shaded group maps to its stored shaded class, so it is not rewritten
    // or written again.
    if (shadingMap.containsKey(cls)) {
      return shadingMap.get(cls)
    }
    logInfo(s"Shading and syncing: $cls")
    // Follow the naming convention used by Scala codegen.

    val topCls = topmostAnonClass(cls)
    // findRelatedClasses can return topCls itself because its name starts with its own name, hence
    // distinct below.
    val related = Seq(topCls) ++ findRelatedClasses(topCls)
    val shadedClasses = shadeAll(related.distinct, sessionUUID)

    for ((original, shaded) <- shadedClasses) {
      // Each shaded class is written to the REPL class directory of the active session, not to one
      // looked up by sessionUUID.
      writeToReplDir(shaded)
      shadingMap.put(original, shaded.cls)
    }

    shadingMap.get(cls)
  }

  private def topmostAnonClass(cls: Class[_]): Class[_] = {
    // Follow the nested class naming convention to find the top level UDF class name.

    var current = cls
    while (true) {
      // A name with at most one "$$" is already top level. Otherwise the last "$$" segment is
      // dropped, and the walk stops at the first candidate parent that cannot be loaded.
      val parts = current.getName.split("\\$\\$")
      if (parts.size <= 2) {
        return current
      }
      val possibleParent = parts.take(parts.size - 1).mkString("$$")
      if (!Utils.classIsLoadable(possibleParent)) {
        return current
      } else {
        current = Utils.classForName(possibleParent)
      }
    }
    // Never reached, because the loop only exits by return. It gives the method its result type.
    throw new IllegalStateException()
  }

  private def findRelatedClasses(cls: Class[_]): Seq[Class[_]] = {
    // We assume that all related classes will be top level nested in the same jar/dir.
    val url = cls.getProtectionDomain.getCodeSource.getLocation
    val name = cls.getName
    var related: List[Class[_]] = Nil
    anonClassesAtURL.get(url).foreach { c =>
      if (c.startsWith(name)) {
        related = Utils.classForName(c) :: related
      }
    }
    related.toSeq
  }

  private def shadeAll(classes: Seq[Class[_]], sessionUUID: String)
    : Map[Class[_], ShadedClass] = {
    // Shade all classes using the same temp class loader.
    val loader = new TempClassLoader()
    // The whole group's renames are collected before any class is rewritten, so references between
    // group members point at their shaded names.
    val remapping = classes.map { c =>
      (c.getName, shadeClassName(c.getName, sessionUUID))
    }.toMap
    logInfo(s"Shading group of classes: $remapping")
    classes.map { c =>
      (c, shadeOne(c, remapping, loader))
    }.toMap
  }

  private def shadeClassName(name: String, sessionUUID: String): String = {
    // Follow the Scala convention for nested classes.
    val fragments = name.split("\\$\\$")
    val clientId = getShadedNameInfix(sessionUUID)
    // Splices the infix after the first "$$" segment: "a.Foo$$anonfun$1" becomes
    // "a.Foo$client0a1b2c3d4e$$anonfun$1". A name without "$$" just gets the infix appended.
    fragments(0) + clientId + fragments.drop(1).mkString("$$")
  }

  private def shadeOne(cls: Class[_], remapping: Map[String, String], loader: TempClassLoader)
    : ShadedClass = {
    val cr = new ClassReader(getClassBytes(cls))
    // Flag 0 keeps the frames and max sizes that were read rather than recomputing them. Renaming
    // types leaves the code shape unchanged.
    val cw = new ClassWriter(0)
    val adapter = new ClassRemapper(
      cw,
      new SimpleRemapper(remapping.map(e => (e._1.replace(".", "/"), e._2.replace(".", "/")))
                           .asJava))
    cr.accept(adapter, ClassReader.EXPAND_FRAMES)
    val bytes = cw.toByteArray
    ShadedClass(toClass(remapping(cls.getName), bytes, loader).asInstanceOf[Class[Any]], bytes)
  }

  private def toClass(name: String, bytes: Array[Byte], loader: TempClassLoader): Class[_] = {
    // Each shadeAll call uses a fresh loader, so a shaded name is defined at most once per loader.
    // loadClass then returns the class already defined here.
    loader.doDefineClass(name, bytes)
    loader.loadClass(name)
  }

  private def writeToReplDir(shaded: ShadedClass): Unit = {
    val clsDir = replClassDir(SparkSession.active)
    val clsFile = new File(clsDir, getClassFileName(shaded.cls))
    logInfo(s"Writing anonymous class ${shaded.cls} to file $clsFile for sync")
    FileUtils.writeByteArrayToFile(clsFile, shaded.bytes)
    assert(clsFile.exists())
  }

  private def getClassBytes(cls: Class[_]): Array[Byte] = {
    // The class is read back as a resource from its own loader. It must have been loaded from a
    // readable class file.
    val is = cls.getClassLoader.getResourceAsStream(getClassFileName(cls))
    require(is != null, s"Could not get $cls as bytes")
    try {
      IOUtils.toByteArray(is)
    } finally {
      is.close()
    }
  }

  private def getClassFileName(cls: Class[_]): String = {
    cls.getName.replace(".", "/") + ".class"
  }

  /**
   * We need to load the temporarily shaded classes using a separate class loader, since
   * we don't want the new class to replace the old one in the current JVM.
   *
   * Note that we use the delegation pattern so that the parent can be found during serde.
   */
  private class TempClassLoader()
    extends URLClassLoader(Array.empty[URL], Utils.getContextOrSparkClassLoader) {
    /**
     * The class is linked here, so errors in the rewritten bytes surface during shading.
     */
    def doDefineClass(name: String, bytes: Array[Byte]): Class[_] = {
      val cls = defineClass(name, bytes, 0, bytes.length)
      resolveClass(cls)
      cls
    }
  }

  private case class ShadedClass(cls: Class[Any], bytes: Array[Byte])

}
