package com.nortevik.sql.deltasharing

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * ALTER RECIPIENT in a session of the runtime: the reserved properties are refused, in any case,
 * before the catalog is asked anything.
 */
class DeltaSharingCommandsSuite {

  @Test
  def reservedRecipientPropertiesCannotBeChanged(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    for (command <- Seq(
        AlterRecipientCommand("r", None, Some(Map("Databricks.x" -> "1")), None),
        AlterRecipientCommand("r", None, Some(Map("a" -> "1")), Some(Seq("databricks.y"))))) {
      val e = assertThrows(classOf[IllegalArgumentException], () => command.run(spark))
      assertEquals("Pre-defined properties that start with `databricks.` cannot be modified.",
        e.getMessage)
    }
  }
}
