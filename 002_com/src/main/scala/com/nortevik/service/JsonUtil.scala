package com.nortevik.service

import com.nortevik.sql.util.JsonUtils

/** JSON of objects whose type is known only at run time, for Java callers. */
object JsonUtil {

  def toJson(obj: Any): String = JsonUtils.toJson(obj)
}
