/*
 * Defines FunctionCategory values, which FunctionMetadata uses to tag each expression with
 * categories.
 */
package com.nortevik.photon

object FunctionCategory extends Enumeration {
  type Category = Value
  val Geography, String, Csv, Array, Time, Misc, RankingWindow, Json, Xpath, Operators, Numeric,
    AnalyticWindow, Aggregate, Map, Cast = Value
}
