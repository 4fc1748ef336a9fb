package com.nortevik.sql.util

import java.io.File

import scala.util.Try

import org.apache.spark.internal.Logging

/**
 * Loads the JNI library `libFile` into the JVM once. The library is looked up in the folders of
 * `java.library.path`, then in `srcDir` (the folder it is built in) under `SPARK_HOME` and under
 * the working directory.
 */
class NativeLibraryLoader(libFile: String, srcDir: String) extends Logging {

  /** The loaded library, or the reason it could not be loaded; evaluated on first access. */
  lazy val libraryEnv: Try[NativeLibraryLoader.LibraryEnv] = Try {
    val libraryPathDirs = System.getProperty("java.library.path", "")
      .split(File.pathSeparator).filter(_.nonEmpty).map(new File(_))
    val buildDirs = (sys.env.get("SPARK_HOME").toSeq :+ System.getProperty("user.dir"))
      .map(home => new File(home, srcDir))
    val candidates = (libraryPathDirs ++ buildDirs).map(new File(_, libFile))
    val file = candidates.find(_.isFile).getOrElse {
      throw new RuntimeException(
        s"Native library $libFile not found in ${candidates.map(_.getParent).mkString(", ")}")
    }
    try {
      System.load(file.getAbsolutePath)
    } catch {
      case e: UnsatisfiedLinkError =>
        throw new RuntimeException(s"Cannot load native library $file", e)
    }
    logInfo(s"Native library loaded from $file")
    NativeLibraryLoader.LibraryEnv(file)
  }

  /** Loads the library, or throws the RuntimeException that says why it could not be loaded. */
  def load(): Unit = libraryEnv.get
}

object NativeLibraryLoader {

  /** The environment of a loaded library. */
  case class LibraryEnv(libraryFile: File) {

    /** Where the library's glog logging goes: the standard error of this process. */
    def glogSink(): String = "stderr"
  }
}
