/*
 * Checks DeltaSharingHelpers.recipientInfoToRows and shareInfoToRows, which turn a recipient or a
 * share into ordered (key, value) rows. The tests fix the key order and which keys appear for the
 * fields that are set. They also check how two tokens map to active and rotated rows, and that
 * three tokens are rejected. keys reads column 0 of each row.
 */
package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.{
  DatabricksAuth,
  RecipientInfo,
  RecipientTokenInfo,
  ShareInfo
}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The (key, value) rows that describe a share or a recipient.
 */
class DeltaSharingHelpersSuite {

  private def keys(rows: Seq[org.apache.spark.sql.Row]): Seq[String] = rows.map(_.getString(0))

  @Test
  def recipientWithARotatedTokenListsTheActiveOneFirst(): Unit = {
    // Two tokens: old expires at 1000, and new at 2000 with an activation link. new is expected as
    // the active token and old as the rotated one, although new is listed second.
    val recipient = RecipientInfo("r", 0L, "me", None, Seq(
      RecipientTokenInfo("old", 1000L),
      RecipientTokenInfo("new", 2000L, Some("https://activate"))),
      properties = Some(Map("a" -> "1")))
    val rows = DeltaSharingHelpers.recipientInfoToRows(recipient)
    // The indexes used below follow this order: 4 is properties, 6 active_token_id, 8
    // activation_link and 9 rotated_token_id.
    assertEquals(Seq("recipient_name", "authentication_type", "created_by", "created_at",
      "properties", "comment", "active_token_id", "active_token_expiration", "activation_link",
      "rotated_token_id", "rotated_token_expiration"), keys(rows))
    assertEquals("new", rows(6).getString(1))
    assertEquals("https://activate", rows(8).getString(1))
    assertEquals("old", rows(9).getString(1))
    // The properties map is rendered as a JSON object.
    assertEquals("""{"a":"1"}""", rows(4).getString(1))
  }

  @Test
  def recipientRowsFollowTheAuthenticationType(): Unit = {
    val owned = RecipientInfo("r", 0L, "me", Some("c"), Nil, authenticationType = DatabricksAuth,
      cloud = Some("aws"), updatedAt = Some(1L), updatedBy = Some("you"), owner = Some("o"))
    val rows = DeltaSharingHelpers.recipientInfoToRows(owned)
    // filter keeps the rows' order, so this also checks that owner comes before updated_by, and
    // updated_by before updated_at.
    assertEquals(Seq("owner", "updated_by", "updated_at"),
      keys(rows).filter(Set("owner", "updated_by", "updated_at")))
    assertEquals(Seq("cloud", "region", "metastore_id"), keys(rows).takeRight(3))
    // Of the last three rows, cloud holds aws, and region, which the fixture leaves unset, holds
    // an empty string.
    assertEquals(Seq("aws", ""), rows.takeRight(3).take(2).map(_.getString(1)))

    val threeTokens = RecipientInfo("r", 0L, "me", None,
      Seq(RecipientTokenInfo("a", 1L), RecipientTokenInfo("b", 1L), RecipientTokenInfo("c", 1L)))
    // Three tokens, all with the same expiration, are not accepted.
    assertThrows(classOf[IllegalStateException],
      () => DeltaSharingHelpers.recipientInfoToRows(threeTokens))
  }

  @Test
  def shareRowsShowTheOwnerOnlyWhenThereIsOne(): Unit = {
    assertEquals(Seq("share_name", "created_at", "created_by", "comment"),
      keys(DeltaSharingHelpers.shareInfoToRows(ShareInfo("s", 0L, "me"))))
    val owned = ShareInfo("s", 0L, "me", Some("c"), Some("o"), Some(1L), Some("you"))
    val rows = DeltaSharingHelpers.shareInfoToRows(owned)
    // An owned share has three rows more than the four of an unowned one, and the comment, c, is
    // still the last row.
    assertEquals(7, rows.size)
    assertEquals("c", rows.last.getString(1))
  }
}
