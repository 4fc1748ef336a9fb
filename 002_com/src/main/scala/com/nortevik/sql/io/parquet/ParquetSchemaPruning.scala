package com.nortevik.sql.io.parquet

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.analysis.Resolver
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.planning.PhysicalOperation
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.trees.TreePattern._
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * Prunes nested columns of Parquet file relations, so that we only pay the I/O costs for the
 * nested fields we are interested in, instead of the complete struct fields. Runs only when
 * Spark's own nested schema pruning is disabled.
 */
object ParquetSchemaPruning extends DatabricksEdgeRule[LogicalPlan] with ExpressionHelper {

  /**
   * Requires Spark's own nested schema pruning to be off, so only one of the two rules prunes a
   * given scan.
   */
  override def isEnabled: Boolean = {
    conf.getConf(Optimizer.PARQUET_NESTED_SCHEMA_PRUNING) && !conf.nestedSchemaPruningEnabled
  }

  override def rewrite(plan: LogicalPlan): LogicalPlan = plan.transformWithPruning {
    t => t.containsPattern(EXTRACT_VALUE)
  } {
    case operation @ PhysicalOperation(projectList, filters,
        relation @ LogicalRelation(hadoopFsRelation: HadoopFsRelation, _, _, _))
      if hadoopFsRelation.fileFormat.isInstanceOf[ParquetFileFormat] &&
        containsComplexTypeExtractors(projectList ++ filters) =>
      val dataSchema = hadoopFsRelation.schema

      // Pairs the data schema with the relation output by position, so both must list the same
      // columns in the same order; each attribute takes the expression ID of its counterpart.
      val outputAttrs = dataSchema.toAttributes.zip(relation.output).map {
        case (attr, expected) => attr.withExprId(expected.exprId)
      }

      val rawPrunedSchemas = (projectList ++ filters).flatMap {
        // Each reference yields one single-path struct, for example `a.b.c` gives struct(a(b(c)))
        // and `a.d` gives struct(a(d)). Merging them gives struct(a(b(c), d)). With no references
        // the result is an empty struct.
        toSchema(_, dataSchema, conf.resolver)
      }.reduceOption(_.merge(_)).getOrElse(StructType(Nil))

      // The merged schema follows the order in which the fields were referenced, so reorder it
      // to follow the fields of the dataSchema.
      val prunedSchema = conform(rawPrunedSchemas, dataSchema).asInstanceOf[StructType]

      // Differences in nullability alone do not count as pruning. The original operation is
      // returned unchanged, so a plan with nothing to prune is left as it is.
      if (!DataType.equalsIgnoreNullability(prunedSchema, dataSchema)) {
        val newHadoopFsRelation = hadoopFsRelation.copy(dataSchema = prunedSchema)(
          hadoopFsRelation.sparkSession)

        // Attributes that stay the same between the old file source and the new file source keep
        // their expression IDs.
        val outputMap = outputAttrs.map(a => a.name -> a).toMap
        val output = newHadoopFsRelation.schema.map { f =>
          // Pruned field names are taken from the data schema by `resolveName`, so this exact-name
          // lookup finds them. Keeping the old expression IDs lets parent operators still resolve
          // these attributes.
          AttributeReference(f.name, f.dataType, f.nullable, f.metadata)(outputMap(f.name).exprId)
        }

        val newRelation = relation.copy(relation = newHadoopFsRelation, output = output)
        val attributeMap = AttributeMap(newRelation.output.map(a => a -> a))
        // `reduce` throws on an empty list, so a Filter is only built when there are conditions.
        val withFilter = if (filters.nonEmpty) {
          val newFilters = filters.map(rewrite(_, attributeMap, conf.resolver))
          Filter(newFilters.reduce(And), newRelation)
        } else {
          newRelation
        }
        val newProjectList = projectList.map(rewrite(_, attributeMap, conf.resolver))
        Project(newProjectList, withFilter)
      } else {
        operation
      }
  }

  /**
   * This converts the expression to a [[StructType]], which represents the components of `e` that
   * should be pruned. For example, if we have an expression `a.b.c`, we create struct(a(b(c)))
   * so that the field c is kept but the fields that are not referred by the expression are
   * pruned out.
   *
   * If there are multiple extractors on the same field, e.g., [a.b, a.b.c], then we merge the
   * schema such that we don't prune subfields of a.b. In this example, the returned schema would
   * be struct(a(b)), which prunes subfields that are not referenced by either expression.
   *
   * The complex type extractors are: GetArrayItem, GetMapValue, GetArrayStructFields, and
   * GetStructField. For GetStructField the field name is taken from the child schema at its
   * ordinal.
   *
   * @param e : The expression based on which we generate the pruned schema.
   * @param parquetSchema : The original schema of a Parquet file.
   * @param resolver : The resolver used for resolving fields.
   * @param dataTypeOpt : This should be None when we start from the root. This is used to pass
   * down the data type information when we recursively visit the children. When
   * defined, it is a [[StructType]] with a single field inside, or an [[ArrayType]]
   * or [[MapType]] wrapping the type demanded by the parent extractor.
   */
  private def toSchema(
      e: Expression,
      parquetSchema: StructType,
      resolver: Resolver,
      dataTypeOpt: Option[DataType] = None): Seq[StructType] = {

    def singleField(field: StructField): StructType = {
      StructType(Array(field))
    }

    def resolveName(struct: StructType, name: String): String = {
      val fields = struct.collect {
        case field if resolver(field.name, name) => field.name
      }
      // Zero matches, or several fields matching under a case-insensitive resolver, are both
      // rejected. Only one match gives an unambiguous name.
      if (fields.length != 1) {
        throw new AnalysisException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0106",
          messageParameters = Map(
            "parquetSchema" -> s"$parquetSchema",
            "name" -> name
          )
        )
      }
      fields.head
    }

    e match {
      case attr: Attribute =>
        // The returned name is the schema's own spelling, not the query's.
        val fieldName = resolveName(parquetSchema, attr.name)
        val field = StructField(
          fieldName,
          // When dataTypeOpt is defined, it's the data type demanded by the parent expression.
          dataType = dataTypeOpt.getOrElse(attr.dataType),
          nullable = attr.nullable
        )
        Seq(singleField(field))

      case g @ GetStructField(child, ordinal, _) =>
        val name = g.childSchema(ordinal).name
        // The parent's demand replaces the full result type, so only the fields it reads survive.
        val field = StructField(name, dataTypeOpt.getOrElse(e.dataType), e.nullable)
        toSchema(child, parquetSchema, resolver, Option(singleField(field)))

      case GetArrayStructFields(child, field, _, _, containsNull) =>
        val newFieldDataType = dataTypeOpt match {
          case None =>
            // GetArrayStructFields is the top level extractor. This means its result is
            // not pruned and we keep the whole type of the field.
            field.dataType
          case Some(ArrayType(dataType, _)) =>
            // This is a nested GetArrayStructFields. Its result type should match
            // the element type of the array demanded by the parent.
            dataType
          case Some(dt) =>
            throw new AnalysisException(
              errorClass = "_LEGACY_ERROR_TEMP_DBR_0155",
              messageParameters = Map("dataType" -> s"$dt")
            )
        }

        // The pruned field is nullable if the field, the array elements or the array itself can be
        // null.
        val nullable = field.nullable || containsNull || child.nullable

        child.dataType match {
          case ArrayType(structType: StructType, _) =>
            val newFieldName = resolveName(structType, field.name)
            val prunedField = StructField(newFieldName, newFieldDataType, nullable)
            toSchema(
              child,
              parquetSchema,
              resolver,
              Option(ArrayType(singleField(prunedField), containsNull || child.nullable)))
          case otherType =>
            throw new AnalysisException(
              errorClass = "_LEGACY_ERROR_TEMP_DBR_0155",
              messageParameters = Map("dataType" -> s"$otherType")
            )
        }

      case GetMapValue(child, key) =>
        // The map type is destructured directly; a non-map child fails with a MatchError here.
        val MapType(keyType, _, valueContainsNull) = child.dataType
        // The demanded type applies to the map values; the key expression is visited on its own.
        val dataType = dataTypeOpt.map(MapType(keyType, _, valueContainsNull || child.nullable))
        // The key expression gets no demanded type, so any attributes it uses are kept whole.
        toSchema(child, parquetSchema, resolver, dataType) ++
          toSchema(key, parquetSchema, resolver, None)

      case GetArrayItem(child, index, _) =>
        val ArrayType(_, containsNull) = child.dataType
        val dataType = dataTypeOpt.map(dt => ArrayType(dt, containsNull || child.nullable))
        toSchema(child, parquetSchema, resolver, dataType) ++
          toSchema(index, parquetSchema, resolver, None)

      // Any other expression resets the demand, so its children keep their full types.
      case es =>
        es.children.flatMap(toSchema(_, parquetSchema, resolver))
    }
  }

  /**
   * Re-resolves the extractors in `expression` against the pruned relation: attributes are
   * replaced through `mapping`, and struct field accesses are rebuilt by name with
   * [[ExtractValue]], since the ordinals of the pruned fields may have changed.
   */
  private def rewrite[T <: Expression](
      expression: T,
      mapping: AttributeMap[AttributeReference],
      resolver: Resolver): T = {

    val transformedExpr = expression.transform {
      // The names are resolved while the children still have their original types. After the
      // attributes are swapped for pruned ones, `childSchema` would describe the pruned struct,
      // where the old ordinal may point elsewhere or out of range.
      case g: GetStructField =>
        // Record the field name so the access can be resolved by name below.
        g.copy(name = Option(g.childSchema(g.ordinal).name))
    }

    transformedExpr
      .transformUp {
        case att: Attribute =>
          mapping.getOrElse(att, att)
        // After the first pass every GetStructField carries a name, so this case covers all of
        // them.
        case GetStructField(child, _, Some(name)) =>
          ExtractValue(child, Literal(name), resolver)
        case g: GetArrayStructFields =>
          ExtractValue(g.child, Literal(g.field.name), resolver)
      }
      .asInstanceOf[T]
  }

  /**
   * Reorders the fields of `pruned` to follow their order in `full`, keeping the metadata of
   * `pruned` and merging the nullability of both. Fields that are not in `pruned` stay out.
   *
   * For example, conforming:
   *  - `pruned`: StructType(StructField(name = "b", IntType), StructField(name = "a", IntType))
   *  - `full`: StructType(StructField(name = "a", IntType), StructField(name = "b", IntType))
   *  results in StructType(StructField(name = "a", IntType), StructField(name = "b", IntType))
   */
  private def conform(
      pruned: DataType,
      full: DataType): DataType = (pruned, full) match {
    case (p: StructType, f: StructType) =>
      // Walking `full` yields the data schema order and drops fields absent from `pruned`.
      // `getFieldIndex` matches names exactly, which holds because pruned names come from `full`.
      val reordered = f.fields.flatMap(fullField => {
        p.getFieldIndex(fullField.name).map { index =>
          val partialField = p.fields(index)
          partialField.copy(
            dataType = conform(partialField.dataType, fullField.dataType),
            nullable = partialField.nullable || fullField.nullable)
        }
      })

      StructType(reordered)

    case (ArrayType(et1, n1), ArrayType(et2, n2)) =>
      // For example, a pruned ArrayType(struct(b), false) against ArrayType(struct(a, b), true)
      // gives ArrayType(struct(b), true).
      ArrayType(conform(et1, et2), n1 || n2)

    case (MapType(k1, v1, n1), MapType(k2, v2, n2)) =>
      MapType(conform(k1, k2), conform(v1, v2), n1 || n2)

    // The pruned schema is expected to be a subset of the full schema, so any other mismatch is
    // an error.
    case (dt1, dt2) if dt1 == dt2 => dt1
    case (dt1, dt2) =>
      throw new AnalysisException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0241",
        messageParameters = Map("dt1" -> s"$dt1", "dt2" -> s"$dt2")
      )
  }
}
