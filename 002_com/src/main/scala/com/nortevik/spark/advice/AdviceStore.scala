package com.nortevik.spark.advice

import scala.collection.mutable

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import org.apache.spark.SparkContext
import org.apache.spark.sql.execution.SQLExecution

/**
 * The advice given to the queries of one SparkContext, by SQL execution id. Each advice is kept
 * once per execution, in the order it came.
 */
class AdviceStore {

  // The local property that holds the job group id (SparkContext's, which Spark keeps private).
  private val JOB_GROUP_ID_KEY = "spark.jobGroup.id"

  /** Writes advice components as JSON. */
  val mapper: ObjectMapper = new ObjectMapper().registerModule(DefaultScalaModule)

  // Key: (execution id, job group id); either may be null when the advice came outside of one.
  private val advice = mutable.LinkedHashMap[(String, String), mutable.LinkedHashSet[Advice]]()

  /** Records advice for the SQL execution and job group that the calling thread runs in. */
  def addAdvice(sc: SparkContext, advice: Advice): Unit = {
    addAdvice(
      sc.getLocalProperty(SQLExecution.EXECUTION_ID_KEY),
      sc.getLocalProperty(JOB_GROUP_ID_KEY),
      advice)
  }

  /** Records advice for a SQL execution id and job group id (null when there is none). */
  def addAdvice(executionId: String, jobGroupId: String, advice: Advice): Unit = synchronized {
    this.advice.getOrElseUpdate((executionId, jobGroupId), mutable.LinkedHashSet()) += advice
  }

  /** The advice recorded for a SQL execution. */
  def getAdviceForExecutionId(executionId: Long): Seq[Advice] = synchronized {
    val id = executionId.toString
    advice.collect { case ((`id`, _), a) => a }.flatten.toSeq.distinct
  }
}
