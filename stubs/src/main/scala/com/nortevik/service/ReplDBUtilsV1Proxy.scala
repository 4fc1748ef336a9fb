// Stand-in for the notebook host's dbutils, which `DBUtils.replDBUtils` loads by name on the server
// and which can't be had here. Its library utilities keep the libraries installed in each session:
// install adds a jar to the session when the session's file systems hold it (a path that none
// holds, such as a DBFS path, is only recorded) and list names the session's libraries. The other
// utilities need the notebook itself.
package com.nortevik.service

import java.util.{ArrayList, Collections, List => JList, WeakHashMap}

import scala.util.Try

import org.apache.hadoop.fs.Path

import org.apache.spark.sql.SparkSession

class ReplDBUtilsV1Proxy extends DBUtilsV1 {
  override def library: LibraryUtils = ReplDBUtilsV1Proxy.SessionLibraries

  override def widgets: WidgetsUtils = notInNotebook("widgets")

  override def meta: MetaUtils = notInNotebook("meta")

  override def notebook: NotebookUtils = notInNotebook("notebook")

  override def preview: Preview = notInNotebook("preview")

  override def secrets: SecretUtils = notInNotebook("secrets")

  override def fs: DbfsUtils = notInNotebook("fs")

  override def credentials: DatabricksCredentialUtils = notInNotebook("credentials")

  override def jobs: JobsUtils = notInNotebook("jobs")

  private def notInNotebook(name: String) =
    throw new UnsupportedOperationException(s"dbutils.$name needs a notebook")
}

object ReplDBUtilsV1Proxy {

  /** The libraries of the active session. */
  object SessionLibraries extends LibraryUtils {
    private val installed =
      Collections.synchronizedMap(new WeakHashMap[SparkSession, JList[String]]())

    private def libraries(session: SparkSession): JList[String] =
      installed.computeIfAbsent(session, _ => Collections.synchronizedList(new ArrayList[String]()))

    override def install(path: String): Boolean = {
      val session = SparkSession.active
      val jar = new Path(path)
      val conf = session.sessionState.newHadoopConf()
      if (Try(jar.getFileSystem(conf).isFile(jar)).getOrElse(false)) {
        session.sessionState.resourceLoader.addJar(path)
      }
      val libs = libraries(session)
      if (!libs.contains(path)) libs.add(path)
      true
    }

    override def installPyPI(
        pypiPackage: String,
        version: String,
        repo: String,
        extras: String): Boolean =
      throw new UnsupportedOperationException("PyPI packages need the notebook's Python")

    override def list(): JList[String] = new ArrayList[String](libraries(SparkSession.active))

    override def restartPython(): Unit =
      throw new UnsupportedOperationException("restartPython needs the notebook's Python")
  }
}
