package com.nortevik.sql.util.materializedviews

import org.apache.spark.sql.{DataFrame => SparkDataFrame}

/**
 * A class to return data changes as dataframes.
 *
 * @param addDf The dataframe of inserted data.
 * @param removeDf The dataframe of deleted data.
 */
case class DataChanges(addDf: SparkDataFrame, removeDf: SparkDataFrame)
