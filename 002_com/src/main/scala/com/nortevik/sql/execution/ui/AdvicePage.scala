package com.nortevik.sql.execution.ui

import javax.servlet.http.HttpServletRequest

import scala.xml.Node

import com.nortevik.spark.advice._
import com.nortevik.spark.util.{MetricDefinitions, TagDefinitions, UsageLogging}
import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge._
import org.apache.spark.internal.Logging
import org.apache.spark.ui.{UIUtilsEdge => UIUtils, WebUIPageEdge => WebUIPage}

class AdvicePage(sc: SparkContext)
  extends WebUIPage("advice") with UsageLogging with Logging {

  private val ADVICE_RENDER_LOCATION_TAG = "sqlExecutionPage"

  def renderHeader(component: AdviceHeader): Node = {
    <span><b>{component.toString}</b>: </span>
  }

  def renderText(component: AdviceText): Node = {
    <span>{component.toString}</span>
  }

  def renderDocsLink(component: AdviceDocsLink): Seq[Node] = {
    val url = AdviceDocsLink.generateUrl(component, sc.getConf)
    <span class="urls"><a href={url} target="_blank">{component.text}</a></span>
  }

  def renderAdvice(advice: Advice): Seq[Node] = {
    val renderedAdviceComponents = advice.components.map {
      case header: AdviceHeader => renderHeader(header)
      case text: AdviceText => renderText(text)
      case docsLink: AdviceDocsLink => renderDocsLink(docsLink)
    }
    <li>{renderedAdviceComponents}</li>
  }

  override def render(request: HttpServletRequest): Seq[Node] = {
    val executionId = request.getParameter("id").toLong
    val advice = sc.adviceStore.getAdviceForExecutionId(executionId)

    if (advice.isEmpty) {
      Seq.empty
    } else {
      val imgUrl = UIUtils.prependBaseUri(request, "/static/spark-advisor-lightbulb.svg")
      val jsUrl = UIUtils.prependBaseUri(request, "/static/spark-advisor.js")
      val stylesheetUrl = UIUtils.prependBaseUri(request, "/static/spark-advisor.css")

      advice.foreach(recordEvent(_, executionId))

      Seq(
      // CSS styling
      <link rel="stylesheet" href={stylesheetUrl} type="text/css"/>,

      // Javascript for toggling the advisor in and out
      <script src={jsUrl}></script>,

      // Render the collapsed Spark Advisor
      <div class="spark-advisor-container spark-advisor-collapsed" onClick="toggleAdvisor()" style="display: none;">
        <img src={imgUrl}/>
        <span class="indicator">{advice.length}</span>
      </div>,

      // Render the expanded Spark Advisor
      <div class="spark-advisor-container spark-advisor-expanded">
          <img src={imgUrl}/>
          <div class="top-left-btn" onClick="toggleAdvisor()"> </div>
          <ul>{advice.map(renderAdvice).flatten}</ul>
      </div>)
    }
  }

  private def recordEvent(advice: Advice, executionId: Long): Unit = {
    val tags = Map(
      TagDefinitions.TAG_ADVICE_RENDER_LOCATION -> ADVICE_RENDER_LOCATION_TAG,
      TagDefinitions.TAG_ADVICE_TAG -> advice.adviceTag,
      TagDefinitions.TAG_ADVICE_VERSION -> Integer.toString(advice.version),
      TagDefinitions.TAG_ADVICE_EXECUTION_ID -> java.lang.Long.toString(executionId))

    val componentsJsonStr = sc.adviceStore.mapper.writeValueAsString(advice.components.map(_.toMap))
    recordEvent(MetricDefinitions.EVENT_ADVICE_RENDERED_SPARK_UI, tags, componentsJsonStr)
  }
}
