/*
 * Turns share, recipient and provider metadata into string key/value rows for describe-style
 * command output. It also records advice when a recipient sits in a different cloud or region from
 * the metastore. Each ToRows method builds a fixed block of common rows, adding owner and update
 * fields only when an owner is present. It then appends rows chosen by authentication type.
 * Token-authenticated recipients add their token rows through a private helper.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.spark.advice.{
  DeltaSharingRecipientOutOfCloudAdvice,
  DeltaSharingRecipientOutOfRegionAdvice
}
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.{
  DatabricksAuth,
  ProviderInfo,
  RecipientInfo,
  RecipientTokenInfo,
  ShareInfo,
  TokenAuth
}
import com.nortevik.sql.util.JsonUtils
import java.sql.Timestamp
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{Row, SparkSession}

object DeltaSharingHelpers {
  /**
   * The value is stringified with toString, so a Timestamp becomes its JDBC text form, such as
   * 2021-03-04 05:06:07.0. A null value makes toString throw a NullPointerException.
   */
  def deltaRow[T](key: String, value: T): Row = Row(key, value.toString)

  /**
   * Keeps the argument order and returns a Vector, so describe output lists fields exactly as they
   * were passed.
   */
  def deltaRows(tup: (String, Any)*): Seq[Row] = {
    tup.map({ case (key, value) => deltaRow(key, value) }).toVector
  }

  def shareInfoToRows(shareInfo: ShareInfo): Seq[Row] = {
    // An owner implies the update fields are set, because updatedAt and updatedBy are read with
    // get, which throws if either is empty. A missing comment becomes an empty string rather than
    // dropping the row.
    if (shareInfo.owner.isDefined) {
      Seq(
        deltaRow("share_name", shareInfo.name),
        deltaRow("owner", shareInfo.owner.get),
        deltaRow("created_at", new Timestamp(shareInfo.createdAt)),
        deltaRow("created_by", shareInfo.createdBy),
        deltaRow("updated_at", new Timestamp(shareInfo.updatedAt.get)),
        deltaRow("updated_by", shareInfo.updatedBy.get),
        deltaRow("comment", shareInfo.comment.getOrElse(""))
      )
    } else {
      Seq(
        deltaRow("share_name", shareInfo.name),
        deltaRow("created_at", new Timestamp(shareInfo.createdAt)),
        deltaRow("created_by", shareInfo.createdBy),
        deltaRow("comment", shareInfo.comment.getOrElse(""))
      )
    }
  }

  /**
   * Common rows come first, then auth-specific rows. Properties are serialized as JSON, using an
   * empty map when absent. The explicit Timestamp toString matches what deltaRow would produce
   * anyway.
   */
  def recipientInfoToRows(recipientInfo: RecipientInfo): Seq[Row] = {
    val commonRows = if (recipientInfo.owner.isDefined) deltaRows(
      "recipient_name" -> recipientInfo.name,
      "authentication_type" -> recipientInfo.authenticationType,
      "owner" -> recipientInfo.owner.get,
      "created_by" -> recipientInfo.createdBy,
      "created_at" -> new Timestamp(recipientInfo.createdAt).toString,
      "updated_by" -> recipientInfo.updatedBy.get,
      "updated_at" -> new Timestamp(recipientInfo.updatedAt.get).toString,
      "properties" -> JsonUtils.toJson(recipientInfo.properties.getOrElse(Map.empty[String, String])),
      "comment" -> recipientInfo.comment.getOrElse("")
    ) else deltaRows(
      "recipient_name" -> recipientInfo.name,
      "authentication_type" -> recipientInfo.authenticationType,
      "created_by" -> recipientInfo.createdBy,
      "created_at" -> new Timestamp(recipientInfo.createdAt).toString,
      "properties" -> JsonUtils.toJson(recipientInfo.properties.getOrElse(Map.empty[String, String])),
      "comment" -> recipientInfo.comment.getOrElse("")
    )
    val authRows = recipientInfo.authenticationType match {
      // Token recipients get their token rows, then an ip_access_list row holding the list as
      // JSON. That row appears only when a list is set, since the Option contributes at most one
      // element to the concatenation.
      case TokenAuth => tokenInfoRows(recipientInfo) ++ {
        recipientInfo.ipAccessList.map { ipAccessList =>
          deltaRow("ip_access_list", JsonUtils.toJson(ipAccessList))
        }
      }
      // Recipients authenticated by the platform show cloud, region and metastore id, each falling
      // back to an empty string when unknown.
      case DatabricksAuth => deltaRows(
        "cloud" -> recipientInfo.cloud.getOrElse(""),
        "region" -> recipientInfo.region.getOrElse(""),
        "metastore_id" -> recipientInfo.metastoreId.getOrElse("")
      )
      // Any other authentication type aborts the describe with an IllegalStateException naming the
      // type and the recipient.
      case _ => throw new IllegalStateException(
        s"""
           Illegal auth type ${recipientInfo.authenticationType} for
           recipient ${recipientInfo.name}
          """.stripMargin)
    }
    commonRows ++ authRows
  }

  /**
   * Follows the same layout as recipients, except that updated_by and updated_at are listed even
   * when there is no owner.
   */
  def providerInfoToRows(providerInfo: ProviderInfo): Seq[Row] = {
    val commonRows = if (providerInfo.owner.isDefined) deltaRows(
      "provider_name" -> providerInfo.name,
      "authentication_type" -> providerInfo.authenticationType,
      "owner" -> providerInfo.owner.get,
      "created_by" -> providerInfo.createdBy,
      "created_at" -> new Timestamp(providerInfo.createdAt),
      "updated_by" -> providerInfo.updatedBy,
      "updated_at" -> new Timestamp(providerInfo.updatedAt),
      "comment" -> providerInfo.comment.getOrElse("")
    ) else deltaRows(
      "provider_name" -> providerInfo.name,
      "authentication_type" -> providerInfo.authenticationType,
      "created_by" -> providerInfo.createdBy,
      "created_at" -> new Timestamp(providerInfo.createdAt),
      "updated_by" -> providerInfo.updatedBy,
      "updated_at" -> new Timestamp(providerInfo.updatedAt),
      "comment" -> providerInfo.comment.getOrElse("")
    )
    val authRows = providerInfo.authenticationType match {
      case TokenAuth =>
        // Token providers must carry a recipient profile, since get throws if it is missing. The
        // profile supplies the credentials version and the endpoint.
        val rProfile = providerInfo.recipientProfileOpt.get
        deltaRows(
          "share_credentials_version" -> rProfile.shareCredentialsVersion,
          "endpoint" -> rProfile.endpoint
        )
      // activated_by_provider is required for platform-authenticated providers and read with get.
      // Cloud, region and metastore id fall back to empty strings.
      case DatabricksAuth => deltaRows(
        "activated_by_provider" -> providerInfo.activatedByProvider.get,
        "cloud" -> providerInfo.cloud.getOrElse(""),
        "region" -> providerInfo.region.getOrElse(""),
        "metastore_id" -> providerInfo.metastoreId.getOrElse(""))
      case _ => throw new IllegalStateException(
        s"Illegal auth type ${providerInfo.authenticationType} for provider ${providerInfo.name}")
    }
    commonRows ++ authRows
  }

  /**
   * Expects tokens in a fixed order. A single token is the active one. With two tokens, the first
   * is the rotated one and the second is active.
   */
  private def tokenInfoRows(recipientInfo: RecipientInfo): Seq[Row] = {
    def tokenRows(prefix: String, token: RecipientTokenInfo): Seq[Row] = {
      deltaRows(
        (prefix + "_token_id") -> token.id,
        (prefix + "_token_expiration") -> new Timestamp(token.expirationTime)
      )
    }

    // The activation_link row follows the active token rows only when the token carries an
    // activation URL.
    def activeTokenRows(token: RecipientTokenInfo): Seq[Row] =
      tokenRows("active", token) ++ token.activationUrl.map { activationLink =>
        deltaRow("activation_link", activationLink)
      }

    // Example: tokens Seq(a, b) yield active_token_id and active_token_expiration from b, an
    // activation_link if b has one, then rotated_token_id and rotated_token_expiration from a. No
    // tokens give no rows; three or more throw.
    recipientInfo.tokens match {
      case Seq() => Seq.empty[Row]
      case Seq(activeToken) =>
        activeTokenRows(activeToken)
      case Seq(rotatedToken, activeToken) =>
        activeTokenRows(activeToken) ++ tokenRows("rotated", rotatedToken)
      case _ => throw new IllegalStateException(
        s"There are more than two tokens for recipient ${recipientInfo.name}")
    }
  }

  /**
   * Adds at most one advice entry to the Spark context's advice store, and out-of-cloud advice
   * takes precedence over out-of-region advice.
   */
  def displayAdviceForRecipientEgressIfNecessary(
      recipientInfo: RecipientInfo,
      sparkSession: SparkSession): Unit = {
    // Nothing is checked unless the recipient reports both a cloud and a region, so the later get
    // calls are covered.
    if (recipientInfo.cloud.isDefined && recipientInfo.region.isDefined) {
      val metastoreSummary = sparkSession.sharedState.managedCatalog.getMetastoreSummary
      val providerCloud = metastoreSummary.cloud
      val providerRegion = metastoreSummary.region

      // A cloud mismatch is judged only when the metastore reports both a cloud and a region. The
      // early return keeps a cross-cloud recipient from also receiving region advice.
      if (!providerCloud.isEmpty && !providerRegion.isEmpty) {
        if (recipientInfo.cloud.get != providerCloud) {
          sparkSession.sparkContext.adviceStore.addAdvice(
            sparkSession.sparkContext,
            new DeltaSharingRecipientOutOfCloudAdvice(
              recipientInfo.cloud.get,
              recipientInfo.region.get,
              providerCloud,
              providerRegion
            )
          )

          // Skip out of region advice.
          return
        }
      }

      // Reached when the clouds match or the metastore lacks a cloud. For example, recipient
      // region us-west-2 against metastore region eu-west-1 records out-of-region advice.
      if (!providerRegion.isEmpty && recipientInfo.region.get != providerRegion) {
        sparkSession.sparkContext.adviceStore.addAdvice(
          sparkSession.sparkContext,
          new DeltaSharingRecipientOutOfRegionAdvice(
            recipientInfo.region.get,
            providerRegion
          )
        )
      }
    }
  }

}
