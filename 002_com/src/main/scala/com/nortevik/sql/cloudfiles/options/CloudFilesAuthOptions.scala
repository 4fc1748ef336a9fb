/*
 * Reads authentication and endpoint settings for a cloud file source from a case-insensitive
 * option map, covering credentials such as client IDs, secrets, private keys and connection
 * strings. Each getter is a def that reads and checks its key through the
 * CloudFilesSourceOptionParser helpers when it is called. Azure endpoints the user leaves unset
 * fall back to per-cloud defaults picked from the region found by one instance metadata query,
 * cached in lazy vals. The companion object registers the option names, lists the accepted keys
 * and chooses which options class create builds.
 */
package com.nortevik.sql.cloudfiles.options

import java.util.Locale

import scala.sys.process._

import com.nortevik.sql.streaming.StructuredStreamingIdAwareLogging
import com.nortevik.sql.util.JsonUtils
import org.apache.spark.sql.catalyst.DataSourceOptions
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap

import scala.util.control.NonFatal

class CloudFilesAuthOptions(parameters: Map[String, String])
  extends CloudFilesSourceOptionParser with StructuredStreamingIdAwareLogging {

  /**
   * Backs every lookup in this class, so a key matches whatever its letter case, e.g. "CLIENTID"
   * and "clientId" are the same key.
   */
  override val caseInsensitiveParams: CaseInsensitiveMap[String] = CaseInsensitiveMap(parameters)

  /**
   * The optional getters share one pattern: a null default, a cast wrapping the raw value in
   * Option, and a validator that accepts None or a non-empty string, so an empty value is what it
   * rejects.
   */
  def client: Option[String] = getOption[Option[String]](
    key = CloudFilesAuthOptions.CLIENT,
    default = null,
    cast = { client => Option(client) },
    validate = { client => client.isEmpty || client.get.length > 0 },
    helpMessage = "must be a valid client id")

  def clientEmail: Option[String] = getOption[Option[String]](
    key = CloudFilesAuthOptions.CLIENT_EMAIL,
    default = null,
    cast = { clientEmail => Option(clientEmail) },
    validate = { clientEmail => clientEmail.isEmpty || clientEmail.get.length > 0 },
    helpMessage = "must be a valid client email")

  /**
   * The required getters hand their errorMsg to getRequiredStringOption, which reports it when the
   * key cannot be read.
   */
  def projectId: String = getRequiredStringOption(
    key = CloudFilesAuthOptions.PROJECT_ID,
    errorMsg = s"Please provide the project id with `cloudFiles.${CloudFilesAuthOptions.PROJECT_ID}`")

  def privateKeyId: Option[String] = getOption[Option[String]](
    key = CloudFilesAuthOptions.PRIVATE_KEY_ID,
    default = null,
    cast = { privateKeyId => Option(privateKeyId) },
    validate = { privateKeyId => privateKeyId.isEmpty || privateKeyId.get.length > 0 },
    helpMessage = "must be a valid client private key id")

  def privateKey: Option[String] = getOption[Option[String]](
    key = CloudFilesAuthOptions.PRIVATE_KEY,
    default = null,
    cast = { privateKey => Option(privateKey) },
    validate = { privateKey => privateKey.isEmpty || privateKey.get.length > 0 },
    helpMessage = "must be a valid private key")

  def resourceGroup: String = getRequiredStringOption(
    key = CloudFilesAuthOptions.RESOURCE_GROUP,
    errorMsg = s"Please provide the resource group with `cloudFiles.${CloudFilesAuthOptions.RESOURCE_GROUP}`"
  )

  def connectionString: Option[String] = getOption[Option[String]](
    key = CloudFilesAuthOptions.CONNECTION_STRING,
    default = null,
    cast = { connectionString => Option(connectionString) },
    validate = { connectionString => connectionString.isEmpty || connectionString.get.length > 0 },
    helpMessage = "must be a valid connection string"
  )

  def tenantId: String = getRequiredStringOption(
    key = CloudFilesAuthOptions.TENANT_ID,
    errorMsg = s"Please provide the tenant ID with `cloudFiles.${CloudFilesAuthOptions.TENANT_ID}`"
  )

  def subscriptionId: String = getRequiredStringOption(
    key = CloudFilesAuthOptions.SUBSCRIPTION_ID,
    errorMsg = s"Please provide the subscription ID with `cloudFiles.${CloudFilesAuthOptions.SUBSCRIPTION_ID}`"
  )

  def clientSecret: String = getRequiredStringOption(
    key = CloudFilesAuthOptions.CLIENT_SECRET,
    errorMsg = s"Please provide the client secret with `cloudFiles.${CloudFilesAuthOptions.CLIENT_SECRET}`"
  )

  def clientId: String = getRequiredStringOption(
    key = CloudFilesAuthOptions.CLIENT_ID,
    errorMsg = s"Please provide the client ID with `cloudFiles.${CloudFilesAuthOptions.CLIENT_ID}`"
  )

  /**
   * Unlike the other required getters, this message names the key literally instead of
   * interpolating the constant.
   */
  def storageAccount: String = getRequiredStringOption(
    key = CloudFilesAuthOptions.STORAGE_ACCOUNT,
    errorMsg = "Please provide the storage account with `cloudFiles.storageAccount`."
  )

  def region: Option[String] = getOption[Option[String]](
    key = CloudFilesAuthOptions.REGION,
    default = null,
    cast = { region => Option(region) },
    validate = { region => region.isEmpty || region.get.length > 0 },
    helpMessage = "must be a valid region string"
  )

  /**
   *  Tries to query azure instance metadata service to get the azure region.
   *  Returns None if the query or the parsing fails.
   */
  private lazy val azureRegion: Option[String] = {
    // Any non-fatal failure below ends in None: curl exiting non-zero (`!!` throws), unparsable
    // JSON, a missing "compute" or "location" key, or a value of the wrong type.
    try {
      // Runs curl as an external process with a Metadata header and a five-second limit (-m 5),
      // and `!!` returns its standard output as a string.
      val metadata = Seq(
        "curl", "-s",
        "-H", "Metadata:True",
        "-m", "5",
        // The system property cloudFiles.azureMetadataUrl points the query at another address.
        sys.props.getOrElse("cloudFiles.azureMetadataUrl",
          "http://169.254.169.254/metadata/instance?api-version=2017-04-02&format=json")
      ).!!
      val parsedMetadata = JsonUtils.fromJson[Map[String, Any]](metadata)
      // Option turns a null location into None rather than Some(null).
      Option(parsedMetadata("compute").asInstanceOf[Map[String, String]]("location"))
    } catch {
      case NonFatal(_) =>
        None
    }
  }

  /** Convert azure region to one of the identifier acceptable by the option map.  */
  private lazy val azureRegionIdentifier: String = {
    // Lowercases the region, then tests substrings in order, so "china" wins over the government
    // checks. Example: "ChinaEast" becomes "chinaeast" and maps to "china", "USGovTexas" maps to
    // "gov", "westus" maps to "global", and None maps to "global".
    azureRegion.map(_.toLowerCase(Locale.ROOT)).map {
      case r if r.contains("china") => "china"
      case r if (r.contains("gov") || r.contains("dod") || r.contains("sec")) => "gov"
      case _ => "global"
    }.getOrElse("global")
  }

  /**
   *  Return the azure endpoint for a given option.
   *  If user provides the endpoint, this function will return the provided endpoint.
   *  Otherwise, this function will try to detect the region and return the corresponding endpoint.
   *  If the region cannot be auto-detected, the global endpoint will be returned.
   *
   *  @param optionName: the name of the option for this endpoint.
   *  @param optionDefaultMap: this should be a map which maps the region identifier
   *     (`global`/`china`/`gov`) to the default value of the endpoint in each region.
   *  @param userFriendlyOptionName: the user friendly name for this endpoint to be used
   *     in the exception or log message.
   */
  protected def getAzureEndpointBasedOnRegion(
      optionName: String,
      optionDefaultMap: Map[String, String],
      userFriendlyOptionName: String): String = {
    // The presence check uses the key with optionPrefix prepended. Only when it is absent is
    // azureRegionIdentifier forced, which runs the metadata query at most once per instance
    // because both values are lazy.
    if (!caseInsensitiveParams.contains(s"$optionPrefix$optionName")) {
      // The identifier is always "global", "china" or "gov", so each default map must hold all
      // three keys or this lookup throws.
      val endpoint = optionDefaultMap(azureRegionIdentifier)
      logInfo(s"Set the $userFriendlyOptionName to $endpoint by " +
        s"auto detecting the region as $azureRegionIdentifier")
      endpoint
    } else {
      // The user set this key, so no region lookup is made; the "global" entry is passed only as
      // getOption's default.
      getOption[String](
        key = optionName,
        default = optionDefaultMap("global"),
        cast = { endpoint => endpoint.toString },
        validate = { endpoint => endpoint.length > 0 },
        helpMessage = s"must be a valid ${userFriendlyOptionName}")
    }
  }

  /**
   * A def, so the endpoint is resolved again on each call, but the region query behind it is
   * cached.
   */
  def armEndpoint: String = getAzureEndpointBasedOnRegion(
    optionName = CloudFilesAuthOptions.ARM_ENDPOINT,
    optionDefaultMap = CloudFilesAuthOptions.ARM_ENDPOINT_DEFAULT_MAP,
    userFriendlyOptionName = "azure resource manager endpoint"
  )

  /**
   * This version, aadEndpointVersion and azureStorageEndpoint use fixed defaults that do not
   * depend on the detected region.
   */
  def armEndpointVersion: String = getOption[String](
    key = CloudFilesAuthOptions.ARM_ENDPOINT_VERSION,
    default = CloudFilesAuthOptions.ARM_ENDPOINT_VERSION_DEFAULT,
    cast = { endpoint => endpoint.toString },
    validate = { endpoint => endpoint.length > 0 },
    helpMessage = "must be a valid azure resource manager endpoint version"
  )

  def aadEndpoint: String = getAzureEndpointBasedOnRegion(
    optionName = CloudFilesAuthOptions.AAD_ENDPOINT,
    optionDefaultMap = CloudFilesAuthOptions.AAD_ENDPOINT_DEFAULT_MAP,
    userFriendlyOptionName = "azure active directory endpoint"
  )

  def aadEndpointVersion: String = getOption[String](
    key = CloudFilesAuthOptions.AAD_ENDPOINT_VERSION,
    default = CloudFilesAuthOptions.AAD_ENDPOINT_VERSION_DEFAULT,
    cast = { endpoint => endpoint.toString },
    validate = { endpoint => endpoint.length > 0 },
    helpMessage = "must be a valid azure active directory endpoint version"
  )

  def azureStorageEndpoint: String = getOption[String](
    key = CloudFilesAuthOptions.AZURE_STORAGE_ENDPOINT,
    default = CloudFilesAuthOptions.AZURE_STORAGE_ENDPOINT_DEFAULT,
    cast = { endpoint => endpoint.toString },
    validate = { endpoint => endpoint.length > 0 },
    helpMessage = "must be a valid azure storage endpoint"
  )

  /**
   * Lazy, so the suffix is resolved and logged once and then shared by the three load methods
   * below.
   */
  private lazy val azureEndpointSuffix: String = getAzureEndpointBasedOnRegion(
    optionName = CloudFilesAuthOptions.AZURE_ENDPOINT_SUFFIX,
    optionDefaultMap = CloudFilesAuthOptions.AZURE_ENDPOINT_SUFFIX_DEFAULT_MAP,
    userFriendlyOptionName = "azure endpoint suffix"
  )

  def loadAzureEndpointSuffix(): String = azureEndpointSuffix

  /**
   * Prepends "blob." to the resolved suffix; for a suffix x.net this gives blob.x.net.
   */
  def loadBlobEndpointSuffix(): String =
    CloudFilesAuthOptions.buildBlobEndpointSuffix(azureEndpointSuffix)

  /**
   * Prepends "dfs." to the resolved suffix; for a suffix x.net this gives dfs.x.net.
   */
  def loadAdlsEndpointSuffix(): String =
    CloudFilesAuthOptions.buildAdlsEndpointSuffix(azureEndpointSuffix)
}

/**
 * newOption registers each name with Spark's DataSourceOptions and returns it unchanged, so every
 * constant holds the bare name, e.g. REGION is "region".
 */
object CloudFilesAuthOptions extends DataSourceOptions {
  val AWS_ACCESS_ID_KEY: String = newOption("awsAccessKey")
  val AWS_ROLE_ARN: String = newOption("roleArn")
  val AWS_ROLE_EXTERNAL_ID: String = newOption("roleExternalId")
  val AWS_ROLE_SESSION_NAME: String = newOption("roleSessionName")
  val AWS_SECRET_KEY: String = newOption("awsSecretKey")
  val AWS_STS_ENDPOINT: String = newOption("stsEndpoint")
  val QUEUE_URL: String = newOption("queueUrl")
  val REGION: String = newOption("region")
  val AAD_ENDPOINT: String = newOption("aadEndpoint")
  /**
   * The three region identifiers from azureRegionIdentifier are the keys here, and the values are
   * the endpoints used when the user sets none.
   */
  val AAD_ENDPOINT_DEFAULT_MAP = Map(
    "global" -> "https://login.microsoftonline.com",
    "china" -> "https://login.partner.microsoftonline.cn",
    "gov" -> "https://login.microsoftonline.us")
  val AAD_ENDPOINT_VERSION: String = newOption("aadEndpointVersion")
  val AAD_ENDPOINT_VERSION_DEFAULT = "2018-01-01"
  val ARM_ENDPOINT: String = newOption("armEndpoint")
  val ARM_ENDPOINT_DEFAULT_MAP = Map(
    "global" -> "https://management.azure.com",
    "china" -> "https://management.chinacloudapi.cn",
    "gov" -> "https://management.usgovcloudapi.net")
  val ARM_ENDPOINT_VERSION: String = newOption("armEndpointVersion")
  val ARM_ENDPOINT_VERSION_DEFAULT = "2019-06-01"
  val AZURE_ENDPOINT_SUFFIX: String = newOption("azureEndpointSuffix")
  val AZURE_ENDPOINT_SUFFIX_DEFAULT_MAP = Map(
    "global" -> "core.windows.net",
    "china" -> "core.chinacloudapi.cn",
    "gov" -> "core.usgovcloudapi.net")
  val AZURE_STORAGE_ENDPOINT: String = newOption("azureStorageEndpoint")
  val AZURE_STORAGE_ENDPOINT_DEFAULT = "https://storage.azure.com"
  val CLIENT_ID: String = newOption("clientId")
  val CLIENT_SECRET: String = newOption("clientSecret")
  val CONNECTION_STRING: String = newOption("connectionString")
  val QUEUE_NAME: String = newOption("queueName")
  val RESOURCE_GROUP: String = newOption("resourceGroup")
  val STORAGE_ACCOUNT: String = newOption("storageAccount")
  val SUBSCRIPTION_ID: String = newOption("subscriptionId")
  val TENANT_ID: String = newOption("tenantId")
  val CLIENT: String = newOption("client")
  val CLIENT_EMAIL: String = newOption("clientEmail")
  val PRIVATE_KEY: String = newOption("privateKey")
  val PRIVATE_KEY_ID: String = newOption("privateKeyId")
  val PROJECT_ID: String = newOption("projectId")
  val SUBSCRIPTION: String = newOption("subscription")
  val LOCAL_QUEUE_NAME: String = newOption("localQueueName")

  /**
   * Explicit set of the option keys listed here; being registered through newOption does not by
   * itself put a name in this set.
   */
  val validOptionKeys = Set(
    REGION,
    QUEUE_URL,
    AWS_ACCESS_ID_KEY,
    AWS_SECRET_KEY,
    AWS_ROLE_ARN,
    AWS_STS_ENDPOINT,
    AWS_ROLE_EXTERNAL_ID,
    AWS_ROLE_SESSION_NAME,
    RESOURCE_GROUP,
    CONNECTION_STRING,
    TENANT_ID,
    SUBSCRIPTION_ID,
    CLIENT_ID,
    CLIENT_SECRET,
    QUEUE_NAME,
    LOCAL_QUEUE_NAME,
    STORAGE_ACCOUNT,
    PROJECT_ID,
    PRIVATE_KEY_ID,
    PRIVATE_KEY,
    CLIENT_EMAIL,
    SUBSCRIPTION,
    CLIENT,
    ARM_ENDPOINT,
    ARM_ENDPOINT_VERSION,
    AAD_ENDPOINT,
    AAD_ENDPOINT_VERSION,
    AZURE_STORAGE_ENDPOINT
  )

  /**
   * The lookup is case-insensitive, so a path key in any letter case selects
   * CloudFilesSetupOptions, a subtype of this class since it is returned as one; otherwise a plain
   * CloudFilesAuthOptions is built from the same raw map.
   */
  def create(rawOptions: Map[String, String]): CloudFilesAuthOptions = {
    val caseInsensitiveMap = CaseInsensitiveMap(rawOptions)
    if (caseInsensitiveMap.contains(CloudFilesOptionsBase.PATH_KEY)) {
      new CloudFilesSetupOptions(rawOptions)
    } else {
      new CloudFilesAuthOptions(rawOptions)
    }
  }

  /**
   * Pure string builders with no validation: an empty host gives "dfs." or "blob.".
   */
  def buildAdlsEndpointSuffix(host: String): String = {
    s"dfs.$host"
  }

  def buildBlobEndpointSuffix(host: String): String = {
    s"blob.$host"
  }
}
