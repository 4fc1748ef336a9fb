package com.nortevik.sql

/** Query run time category design to drive the scheduling decisions */
sealed trait QueryRuntimeCategory {
  /**
   * Sealed, so every category is declared in this file; cost rises 0.0, 0.5, 1.0 from shortest to
   * longest.
   */
  def cost: Double
}

/** This category would ideally run in the fastTrack pool */
case object VeryShortQuery extends QueryRuntimeCategory {
  override def cost: Double = 0.0d
}

case object ShortQuery extends QueryRuntimeCategory {
  override def cost: Double = 0.5d
}

/** This category is at risk of OOM, so we would run it as a buffer pool class query */
case object LongQuery extends QueryRuntimeCategory {
  override def cost: Double = 1.0d
}
