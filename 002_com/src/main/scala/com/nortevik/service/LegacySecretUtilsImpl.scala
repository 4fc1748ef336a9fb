package com.nortevik.service

import java.io.File

import com.nortevik.spark.util.DatabricksConnectConf
import org.apache.commons.io.FileUtils
import org.apache.spark.internal.Logging

import scala.util.control.NonFatal

/**
 * Contains deprecated methods to manage secrets through a privileged token stored on disk.
 */
object LegacySecretUtilsImpl extends Logging {
  private val tokenFile = new File(s"${DatabricksConnectConf.CONFIG_DIR}/.databricks-secrets-token")

  /**
   * Read once when the object initializes; volatile so the value set by setToken is seen by other
   * threads.
   */
  @volatile var privilegedToken: Option[String] = tryLoadFromDisk()

  /**
   * A missing or unreadable file gives None; trimming drops a trailing newline.
   */
  private def tryLoadFromDisk(): Option[String] = {
    if (tokenFile.exists()) {
      try {
        Some(FileUtils.readFileToString(tokenFile).trim())
      } catch {
        // Suppress exceptions during load.
        case NonFatal(t) => None
      }
    } else {
      // No secrets token file, so there is no privileged token.
      None
    }
  }

  // Deprecated
  def setToken(token: String): Unit = {
    logWarning(s"setToken is deprecated. Please delete ${tokenFile.getAbsolutePath} " +
      "or call dbutils.secrets.unsetToken. To continue to use secrets and Databricks Connect, " +
      "please contact support to enable this feature on your workspace.")
    try {
      FileUtils.writeStringToFile(tokenFile, token)
    } catch {
      // Suppress exceptions during write.
      case NonFatal(t) => logWarning("Failed to save privileged token")
    }
    // Set even if the write failed, so this process still uses the token.
    privilegedToken = Some(token)
  }

  /**
   * Deletes the file and clears privilegedToken in this process.
   */
  def unsetToken(): Unit = {
    FileUtils.deleteQuietly(tokenFile)
    privilegedToken = None
  }
}
