package io.delta.sharing

import java.net.URI
import java.util.Locale

import com.nortevik.sql.managedcatalog.{FunctionDependent, PipelineDependent, ProtoFunctionDependentId, ProtoPipelineDependentId, ProtoTableDependentId, TableDependent}
import com.nortevik.sql.util.JsonUtils
import com.nortevik.unity.{CredentialManager, FunctionDependentId, PipelineRegistry, Read, SAMRegistry, TableSAM, UCSEphemeralState, ViewDependentId}
import io.delta.sharing.spark.{DeltaSharingFileProfileProvider, DeltaSharingProfile, DeltaSharingProfileProvider}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkException
import org.apache.spark.delta.sharing.TableRefreshResult
import org.apache.spark.internal.Logging
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * I'm a DeltaSharingProfileProvider for UC. I leverage the context to set the appropriate API host
 * and the user API token.
 */
class DeltaSharingCredentialsProvider(
    conf: Configuration,
    file: String) extends DeltaSharingProfileProvider with Logging {
  import DeltaSharingCredentialsProvider._

  /**
   * Uses the implementation class when it is on the classpath. Only ClassNotFoundException falls
   * back to the default; any other reflection or constructor failure propagates.
   */
  private val sharedConf = try {
    Utils.classForName("com.nortevik.delta.sharing.shared.DeltaSharingSharedConfImpl")
      .getDeclaredConstructor().newInstance().asInstanceOf[DeltaSharingSharedConf]
  } catch {
    case _: ClassNotFoundException =>
      new DefaultDeltaSharingSharedConf()
  }

  // Paths with the managed delta sharing table scheme are served through UC and have no
  // delegate; all other paths are read by the file based profile provider.
  private[sharing] val delegate = {
    // The file is lowercased and its trailing slash stripped before parsing. A path without a
    // scheme gives null and gets a delegate. A scheme that merely contains the managed scheme
    // string also gets no delegate.
    val scheme = new URI(file.toLowerCase(Locale.ROOT).stripSuffix("/")).getScheme
    if (scheme != null && scheme.contains(MANAGED_DELTA_SHARING_TABLE_SCHEME)) {
      None
    } else {
      Some(new DeltaSharingFileProfileProvider(conf, file: String))
    }
  }

  private def getDeltaSharingEndpointUrl: String = {
    val apiHost = sharedConf.getControlPlaneUrl(
      CredentialManager.getApiUrlOpt.getOrElse {
        throw new IllegalStateException(
          "No API URL found when building delta sharing credentials."
        )
      }
    )
    // Slashes are stripped on both sides so exactly one separator joins the host and the prefix,
    // whether or not the host ends in "/".
    s"${apiHost.toString.stripSuffix("/")}/api/2.0/${ENDPOINT_PREFIX.stripPrefix("/")}"
  }

  private def getUserToken: String = {
    CredentialManager.getUnityApiTokenOpt.getOrElse {
      throw new IllegalStateException(
        "No API token found when building delta sharing credentials."
      )
    }.value
  }

  /**
   * The endpoint and token are read on every call and not cached, so a missing API URL or token
   * throws here each time.
   */
  override def getProfile: DeltaSharingProfile = {
    delegate.map(_.getProfile).getOrElse {
      DeltaSharingProfile(
        shareCredentialsVersion = Some(DELTA_SHARING_CREDENTIALS_VERSION),
        endpoint = getDeltaSharingEndpointUrl,
        bearerToken = getUserToken)
    }
  }

  /**
   * Returns custom headers to be added to a request, if available
   */
  override def getCustomHeaders: Map[String, String] = {
    delegate.map(_.getCustomHeaders).getOrElse {
      overrideGetCustomHeaders
    }
  }

  private def overrideGetCustomHeaders: Map[String, String] = {
    // The URI authority is taken as the table full name. Appending it after "#" builds the path
    // key that the SAM lookup below uses.
    val tableFullName = new URI(file).getAuthority
    val tablePath = new Path(file + "#" + tableFullName)

    val samOpt = SAMRegistry.getSAMOpt(Read, tablePath)
    if (samOpt.isEmpty) {
      logWarning(s"SAM not found for table $tablePath when constructing delta sharing " +
        s"dependent context.")
      return Map.empty
    }

    val sam = samOpt.get
    sam match {
      // The first match wins: a view parent, then a function parent, and only otherwise the
      // current pipeline. With none of these no header is sent.
      case (_, tableSAM: TableSAM) =>
        tableSAM.parentId match {
          case Some(id: ViewDependentId) =>
            return Map(DEPENDENT_HTTP_HEADER ->
              JsonUtils.mapper.writeValueAsString(TableDependent(ProtoTableDependentId(id.id))))
          case Some(id: FunctionDependentId) =>
            return Map(DEPENDENT_HTTP_HEADER ->
              JsonUtils.mapper.writeValueAsString(
                FunctionDependent(ProtoFunctionDependentId(id.id))
              ))
          case _ =>
        }

        return PipelineRegistry.getPipelineOpt match {
          case Some(pipelineId) =>
            Map(DEPENDENT_HTTP_HEADER ->
              JsonUtils.mapper.writeValueAsString(
                PipelineDependent(ProtoPipelineDependentId(pipelineId))
              ))
          case _ => Map.empty
        }
      case _ =>
    }

    // This is reached only when a SAM was found but is not a TableSAM.
    logWarning(s"SAM is not of type TableSAM for table $tablePath")

    Map.empty
  }

  /**
   * Returns the table path to use for `tablePath`. Without a delegate, the path is prefixed
   * with the hashed id of the current UCS ephemeral state.
   */
  override def getCustomTablePath(tablePath: String): String = {
    delegate.map(_.getCustomTablePath(tablePath)).getOrElse {
      overrideGetCustomTablePath(tablePath)
    }
  }

  private def overrideGetCustomTablePath(tablePath: String): String = {
    // Throws when the captured state has no hashed id, so the path is never returned unprefixed.
    val queryId = UCSEphemeralState.capture().getHashedStateId.getOrElse {
      throw new SparkException("Failed to get Credential Scope id within getCustomTablePath.")
    }
    // The path is prefixed with the state id so that each query gets its own table path.
    s"$queryId.$tablePath"
  }

  /**
   * Returns the Delta Sharing Client refresher. Without a delegate, the given refresher is
   * wrapped to run within the UCS ephemeral state captured when this method is called.
   */
  override def getCustomRefresher(
      refresher: Option[String] => TableRefreshResult): Option[String] => TableRefreshResult = {
    delegate.map(_.getCustomRefresher(refresher)).getOrElse {
      overrideGetCustomRefresher(refresher)
    }
  }

  private def overrideGetCustomRefresher(
      refresher: Option[String] => TableRefreshResult): Option[String] => TableRefreshResult = {
    // Capture the current UCS state so that each refresh runs with it.
    val capturedUCSState = UCSEphemeralState.capture()
    refreshToken => {
      capturedUCSState.runWith {
        refresher(refreshToken)
      }
    }
  }
}

object DeltaSharingCredentialsProvider {
  val DELTA_SHARING_CREDENTIALS_VERSION = 1
  val ENDPOINT_PREFIX = "/cluster-unity-catalog/delta-sharing-proxy"
  val MANAGED_DELTA_SHARING_TABLE_SCHEME = "uc-deltasharing"
  val DEPENDENT_HTTP_HEADER = "X-Databricks-Delta-Sharing-Dependent-Context"
}
