package com.nortevik.sql.streaming.state

/**
 * What the async commit tracker knows of one stateful operator of a micro-batch: its name, its
 * number of shuffle partitions and the number of state store instances it commits.
 */
case class StatefulOperatorMetadata(
    operatorName: String,
    numShufflePartitions: Long,
    numStateStoreInstances: Long)
