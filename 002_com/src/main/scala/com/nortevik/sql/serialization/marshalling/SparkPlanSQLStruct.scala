/*
 * Case classes that lay out a Spark physical plan as flat records, one SparkPlanSQLStruct per plan
 * node. Nodes point to each other through Int values (parentId, children, child, initialPlan,
 * finalPlan) rather than by nesting structs, which keeps each record shallow. Details that belong
 * to one kind of node sit in optional per-kind fields. Catalog data reuses Spark's own
 * TableIdentifier, CatalogTableType and BucketSpec types instead of copying them into new structs.
 */
package com.nortevik.sql.serialization.marshalling

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogTableType}

/**
 * Only the fields after the class-specific marker have defaults. A node must therefore be built
 * with tag, parentId, children, id, expressions and subqueries, while any kind-specific record it
 * does not use can be left out and stays None.
 */
case class SparkPlanSQLStruct(tag: String,                                    // Scala Class name
                              parentId: Int,
                              children: Seq[Int],
                              id: Option[Long],
                              expressions: Seq[ExpressionSQLStruct],
                              subqueries: Seq[SubquerySQLStruct],
                              // Scala Class Specific Fields
                              unknownSparkPlan: Option[UnknownSparkPlanSQLStruct] = None,
                              unknownAQEShuffleReadExec: Option[UnknownAQEShuffleReadExecSQLStruct] = None,
                              unknownAdaptiveSparkPlanExec: Option[UnknownAdaptiveSparkPlanExecSQLStruct] = None,
                              unknownDataSourceScanExec: Option[UnknownDataSourceScanExecSQLStruct] = None,
                              rangeExec: Option[RangeExecSQLStruct] = None,
                              projectExec: Option[ProjectExecSQLStruct] = None,
                              wholeStageCodegenExec: Option[WholeStageCodegenExecSQLStruct] = None,
                              localTableScanExec: Option[LocalTableScanExecSQLStruct] = None,
                              unarySparkPlan: Option[UnarySparkPlanSQLStruct] = None)

/**
 * Both fields are required. The id is a Long, the same type as a node's optional id, while index
 * is an Int.
 */
case class SubquerySQLStruct(id: Long,
                             index: Int)

/**
 * Fallback record for a node with no dedicated struct. It carries its own children list of Int
 * references next to the name, all expressions and output.
 */
case class UnknownSparkPlanSQLStruct(name: String,
                                     allExpressions: Seq[ExpressionSQLStruct],
                                     children: Seq[Int],
                                     output: Seq[ExpressionSQLStruct])

/**
 * Holds the Int reference to the child node plus three independent flags.
 */
case class UnknownAQEShuffleReadExecSQLStruct(child: Int,
                                              local: Boolean,
                                              coalesced: Boolean,
                                              skew: Boolean)

/**
 * The initial and final plans are Int node references, like child elsewhere. The two change counts
 * are plain Ints.
 */
case class UnknownAdaptiveSparkPlanExecSQLStruct(initialPlan: Int,
                                                 finalPlan: Int,
                                                 physicalPlanChangeCount: Int,
                                                 logicalPlanChangeCount: Int)

/**
 * catalogTable is the only defaulted field and is followed by required ones, so a caller that
 * omits it must pass the later arguments by name.
 */
case class UnknownDataSourceScanExecSQLStruct(output: Seq[ExpressionSQLStruct],
                                              partitionFilters: Seq[ExpressionSQLStruct],
                                              dataFilters: Seq[ExpressionSQLStruct],
                                              requiredDataFilters: Seq[ExpressionSQLStruct],
                                              catalogTable: Option[CatalogTableSQLStruct] = None,
                                              relation: UnknownBaseRelationSQLStruct,
                                              requiredSchema: Seq[DataTypeSQLStruct],
                                              supportsColumnar: Boolean,
                                              isPhotonScan: Boolean,
                                              sourceOptions: Map[String, String])

/**
 * fileIndex is optional, while schema is always present as a list, possibly empty.
 */
case class UnknownBaseRelationSQLStruct(name: String,
                                        desc: String,
                                        fileIndex: Option[UnknownFileIndexSQLStruct],
                                        schema: Seq[DataTypeSQLStruct])

/**
 * sizeInBytes is a Long. metadataOpsTimeNs is an Option, so a missing timing is told apart from
 * zero.
 */
case class UnknownFileIndexSQLStruct(name: String,
                                     rootPaths: Seq[String],
                                     partitionSchema: Seq[DataTypeSQLStruct],
                                     sizeInBytes: Long,
                                     metadataOpsTimeNs: Option[Long])

/**
 * Every field but identifier has a default, so CatalogTableSQLStruct(None) is valid. schema
 * defaults to Nil rather than None.
 */
case class CatalogTableSQLStruct(identifier: Option[TableIdentifier],
                                 tableType: Option[CatalogTableType] = None,
                                 storage: Option[CatalogStorageFormatSQLStruct] = None,
                                 schema: Seq[DataTypeSQLStruct] = Nil,
                                 provider: Option[String] = None,
                                 partitionColumnNames: Option[Seq[String]] = None,
                                 bucketSpec: Option[BucketSpec] = None)

/**
 * Every field is required, with plain Strings and no Option.
 */
case class CatalogStorageFormatSQLStruct(locationUri: String,
                                         inputFormat: String,
                                         outputFormat: String,
                                         serde: String,
                                         compressed: Boolean)

/**
 * start, end and step are Longs. numSlices is optional.
 */
case class RangeExecSQLStruct(output: Seq[ExpressionSQLStruct],
                              start: Long,
                              end: Long,
                              step: Long,
                              numSlices: Option[Int],
                              isStreaming: Boolean)

/**
 * child is an Int reference to another node record.
 */
case class ProjectExecSQLStruct(child: Int,
                                projectList: Seq[ExpressionSQLStruct])

case class WholeStageCodegenExecSQLStruct(child: Int,
                                          codegenStageId: Int)

case class LocalTableScanExecSQLStruct(output: Seq[ExpressionSQLStruct])

case class UnarySparkPlanSQLStruct(child: Int)
