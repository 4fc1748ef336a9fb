package com.nortevik.sql.execution.ui

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import javax.servlet.http.HttpServletRequest

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkContextEdge._

import com.nortevik.spark.advice.RangeJoinGeneratorExplosionAdvice
import com.nortevik.sql.DatabricksTestSession

/** The advice page lists the advice of one SQL execution, and renders nothing when it has none. */
class AdvicePageSuite {

  private def request(id: String): HttpServletRequest = {
    val handler = new InvocationHandler {
      override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
        if (method.getName == "getParameter" && args(0) == "id") id else null
    }
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[HttpServletRequest]), handler)
      .asInstanceOf[HttpServletRequest]
  }

  @Test
  def rendersTheAdviceOfTheExecution(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    try {
      val sc = spark.sparkContext
      sc.adviceStore.addAdvice("0", null, RangeJoinGeneratorExplosionAdvice(10L, 5000L))
      val page = new AdvicePage(sc)

      val html = page.render(request("0")).mkString
      assertTrue(html.contains("<li>"))
      assertTrue(html.contains("<span class=\"indicator\">1</span>"))
      assertTrue(html.contains("5000 rows"))

      assertEquals(Nil, page.render(request("1")))
    } finally {
      spark.stop()
    }
  }
}
