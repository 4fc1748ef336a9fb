// Stand-in for the private Spark fork's members of SQLMetric: `value_2`, the metric's current value
// read on the driver, which stock Spark 3.4 names `value`; and, in the class SQLMetricEdge, the
// fork's three-argument constructor (with the experimental flag), its `_value` and `_zeroValue`
// fields, which stock Spark keeps private, and `register`, which stock Spark keeps private[spark].
// Subclasses import it as `import org.apache.spark.sql.execution.metric.{SQLMetricEdge => SQLMetric}`.
package org.apache.spark.sql.execution.metric

import org.apache.spark.SparkContext
import org.apache.spark.util.AccumulatorV2

object SQLMetricEdge {
  implicit class SQLMetricEdgeOps(metric: SQLMetric) {
    def value_2: Long = metric.value
  }
}

/**
 * A stock SQLMetric whose value and zero value live in fields its subclasses can reach. It keeps
 * stock SQLMetric's rules: a negative value is unset, and add and merge start it from 0.
 */
class SQLMetricEdge(metricType: String, initValue: Long = 0L, val experimental: Boolean = false)
  extends SQLMetric(metricType, initValue) {

  var _value: Long = initValue

  var _zeroValue: Long = initValue

  override def copy(): SQLMetricEdge = {
    val newAcc = new SQLMetricEdge(metricType, _value, experimental)
    newAcc._zeroValue = initValue
    newAcc
  }

  override def reset(): Unit = _value = _zeroValue

  override def merge(other: AccumulatorV2[Long, Long]): Unit = other match {
    case o: SQLMetric =>
      if (o.value > 0) {
        if (_value < 0) _value = 0
        _value += o.value
      }
    case _ => throw new UnsupportedOperationException(
      s"Cannot merge ${this.getClass.getName} with ${other.getClass.getName}")
  }

  override def isZero: Boolean = _value == _zeroValue

  override def add(v: Long): Unit = {
    if (_value < 0) _value = 0
    _value += v
  }

  override def set(v: Long): Unit = _value = v

  override def value: Long = _value

  override def register(
      sc: SparkContext,
      name: Option[String] = None,
      countFailedValues: Boolean = false): Unit = {
    super.register(sc, name, countFailedValues)
  }
}
