/*
 * Builds three Spark DataFrames describing Photon coverage of expressions, data types and plan
 * nodes. Each method maps its catalog entries to Rows with a local toRow and pairs them with an
 * explicit schema whose fields carry a "comment" metadata entry. Releases are rendered with
 * toString, so every release column is a plain string. The plan-node table is enlarged before it
 * is built, with derived Photon-only and Gpu rows. The methods share only the comment helper and
 * need just a SparkSession, so they can be called in any order.
 */
package com.nortevik.photon

import org.apache.spark.sql.types._
import org.apache.spark.sql._

// Lists the Photon support for expressions, data types and plan nodes as Spark data frames.
object PhotonSupport {

  /**
   * Stores the text under the "comment" metadata key so each column's description travels with the
   * schema.
   */
  private def comment(msg: String): Metadata = new MetadataBuilder().putString("comment", msg).build()

  def supportedExpressions(spark: SparkSession): DataFrame = {
    import scala.collection.JavaConverters._

    // Values must follow the schema positions: name, sql_functions, release, categories;
    // categories become strings to fit ArrayType(StringType).
    def toRow(fn: FunctionMetadata): Row = {
      Row.fromSeq(
        Seq(
          fn.internalName,
          fn.sqlFunctions,
          fn.release.toString,
          fn.categories.map(_.toString)
        )
      )
    }

    // asJava is needed because this createDataFrame overload takes a java.util.List of Rows.
    spark.createDataFrame(
      functionMetadata.map(toRow).asJava,
      StructType(
        List(
          StructField("name", StringType, nullable = false, comment("Expression name")),
          StructField(
            "sql_functions",
            ArrayType(StringType),
            nullable = false,
            comment("SQL functions for the photon expression")
          ),
          StructField(
            "release",
            StringType,
            nullable = false,
            comment(
              "Earliest Photon release supporting the expression." +
              " An expression is only unsupported if it is unimplemented"
            )
          ),
          StructField(
            "categories",
            ArrayType(StringType),
            nullable = false,
            comment(
              "Categories for the function according to our public documentation." +
              " Empty if uncategorized"
            )
          )
        )
      )
    )
  }

  def supportedDataTypes(spark: SparkSession): DataFrame = {
    import scala.collection.JavaConverters._

    // Two values, matching the two schema fields in order.
    def toRow(dt: DataTypeMetadata): Row = {
      Row.fromSeq(
        List(
          dt.sqlType,
          dt.release.toString
        )
      )
    }

    spark.createDataFrame(
      dataTypes.map(toRow).asJava,
      StructType(
        List(
          StructField("name", StringType, nullable = false, comment("Data type's SQL name")),
          StructField(
            "release",
            StringType,
            nullable = false,
            comment(
              "Earliest Photon release supporting the data type." +
              " A data type is only unsupported if it is unimplemented"
            )
          )
        )
      )
    )
  }

  /**
   * Example: entries (A, XExec, r2) and (B, XExec, r1) with r1 earlier add one row (null, X, r1),
   * plus rows (GpuA, null) and (GpuB, null) marked unimplemented.
   */
  def supportedPlanNodes(spark: SparkSession): DataFrame = {
    import scala.collection.JavaConverters._

    // Strip the "Exec" suffix from node names.
    def stripSuffix(name: String): String = name.replaceAll("Exec$", "")

    // Missing nodes become null, which the nullable columns allow; "Gpu" is prefixed before
    // stripping, so FooExec yields GpuFoo.
    def toRow(n: PlanNodeMetadata): Row = {
      Row.fromSeq(
        List(
          n.sparkNode.map(stripSuffix).orNull,
          n.photonNode.map(stripSuffix).orNull,
          n.release.toString
        )
      )
    }

    // Add one entry per Photon node that has a Spark counterpart, without the Spark node and
    // with the earliest release among its entries.
    val photonNodes = nodes
      .filter(node => node.photonNode.isDefined && node.sparkNode.isDefined)
      .groupBy(_.photonNode.get)
      .map(_._2)
      .map(group => group.minBy(_.release))
      .map(node => PlanNodeMetadata(node.release, sparkNode = None, node.photonNode))
      .toSet

    // Add an unimplemented Gpu variant for each Spark node.
    val gpuNodes = nodes
      .filter(_.sparkNode.isDefined)
      .map(n => PlanNodeMetadata(DbrRelease.Unimplemented, Some("Gpu" + n.sparkNode.get), None))
      .toSet

    // The original entries stay in the table alongside both derived sets.
    spark.createDataFrame(
      (nodes ++ photonNodes ++ gpuNodes).map(toRow).asJava,
      StructType(
        List(
          StructField(
            "sparkNode",
            StringType,
            nullable = true,
            comment(
              "Name of the Spark node. May be null for both supported and unsupported nodes"
            )
          ),
          StructField(
            "photonNode",
            StringType,
            nullable = true,
            comment(
              "Name of the Photon node. May be null for both supported and unsupported nodes"
            )
          ),
          StructField(
            "release",
            StringType,
            nullable = false,
            comment(
              "Earliest Photon release supporting the plan node." +
              " A node is only unsupported if it is unimplemented"
            )
          )
        )
      )
    )
  }

}
