/*
 * Rejects query plans that use H3 or spatial ST expressions while the matching configuration flag
 * is off. apply walks the plan and its subqueries twice, first for H3 and then for ST, visiting
 * every subexpression of each node. It throws on the first listed expression found, so a plan
 * using both kinds reports the H3 one.
 */
package com.nortevik.sql.execution

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.catalyst.expressions.h3._
import com.nortevik.sql.catalyst.expressions.st._

import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.util.{UtilsEdge => Utils}
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

object GeoExpressionsCheck extends (LogicalPlan => Unit) with SQLConfHelper {

  private def checkH3Expressions(plan: LogicalPlan): Unit = {
    // When the flag is on, no walk happens.
    if (!conf.getConf(GEO_H3_ENABLED)) {
      plan.foreachWithSubqueries {
        _.expressions.foreach {
          // This foreach descends the whole expression tree, so a listed call nested inside
          // another expression is still caught.
          _.foreach {
            case func @ (
                  _: BoundaryAsGeojson | _: BoundaryAsWkb | _: BoundaryAsWkt | _: CenterAsGeojson |
                  _: CenterAsWkb | _: CenterAsWkt | _: Compact | _: GetPentagonCellIds | _: GridDistance |
                  _: H3ToString | _: HexRing | _: IsChildOf | _: IsPentagon | _: IsValid | _: KRing |
                  _: KRingDistances | _: LongLatAsH3 | _: LongLatAsH3String | _: MaxChild | _: MinChild |
                  _: PointAsH3 | _: PointAsH3String | _: PolyfillAsH3 | _: PolyfillAsH3String |
                  _: Resolution | _: StringToH3 | _: ToChildren | _: ToParent | _: TryPolyfillAsH3 |
                  _: TryPolyfillAsH3String | _: TryValidate | _: Uncompact | _: Validate
                ) =>
              // The expression's prettyName fills the message parameter.
              throw GeoExpressionsCheckErrors.throwGeoException(
                "H3_NOT_ENABLED", Map("h3Expression" -> func.prettyName))
            // Every other expression passes silently.
            case _ =>
          }
        }
      }
    }
  }

  private def checkGeoTypeExpressions(plan: LogicalPlan): Unit = {
    if (!conf.getConf(GEO_TYPES_ENABLED)) {
      plan.foreachWithSubqueries {
        _.expressions.foreach {
          _.foreach {
            // Same walk as the H3 check, governed by a separate flag and error class.
            case exp @ (_: ST_Area | _: ST_AsText | _: ST_GeogFromText | _: ST_GeomFromText |
                        _: ST_GeometryType | _: ST_IsEmpty | _: ST_Length | _: ST_NDims |
                        _: ST_NPoints | _: ST_Point | _: ST_SetSrid | _: ST_Srid |
                        _: ST_XMax | _: ST_XMin | _: ST_YMax | _: ST_YMin
                ) =>
              throw GeoExpressionsCheckErrors.throwGeoException(
                "GEO_TYPES_NOT_ENABLED", Map("stExpression" -> exp.prettyName))
            case _ =>
          }
        }
      }
    }
  }

  override def apply(plan: LogicalPlan): Unit = {
    // When Utils.isTesting is true, neither check runs.
    if (Utils.isTesting) return
    checkH3Expressions(plan)
    checkGeoTypeExpressions(plan)
  }
}
