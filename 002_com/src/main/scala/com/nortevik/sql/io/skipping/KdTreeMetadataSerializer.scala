package com.nortevik.sql.io.skipping

import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * The kd-tree of a table clustered incrementally, kept as JSON in the table property
 * [[CLUSTERING_METADATA_PROP]]: each node an object with its `type` and fields, the children of a
 * split nested in it.
 */
object KdTreeMetadataSerializer {

  val CLUSTERING_METADATA_PROP = "delta.clusteringMetadata"

  def serialize(tree: KdTreeNode): String = JsonUtils.mapper.writeValueAsString(toJson(tree))

  def deserialize(json: String): KdTreeNode = fromJson(JsonUtils.mapper.readTree(json))

  private def toJson(node: KdTreeNode): ObjectNode = {
    val obj = JsonUtils.mapper.createObjectNode()
    obj.put("id", node.id)
    node match {
      case leaf: KdTreeLeafNode =>
        obj.put("type", "leaf")
        obj.put("firstLeafId", leaf.firstLeafId)
        obj.put("leafIdCount", leaf.leafIdCount)
        obj.put("samplesAccounted", leaf.samplesAccounted)
      case binary: KdTreeBinaryNode =>
        obj.put("type", "binary")
        obj.put("dimension", binary.dimension)
        obj.put("splitValue", binary.splitValue)
        obj.set[JsonNode]("leftChild", toJson(binary.leftChild))
        obj.set[JsonNode]("rightChild", toJson(binary.rightChild))
      case ternary: KdTreeTernaryNode =>
        obj.put("type", "ternary")
        obj.put("dimension", ternary.dimension)
        obj.put("splitValue", ternary.splitValue)
        obj.set[JsonNode]("leftChild", toJson(ternary.leftChild))
        obj.set[JsonNode]("middleChild", toJson(ternary.middleChild))
        obj.set[JsonNode]("rightChild", toJson(ternary.rightChild))
    }
    obj
  }

  private def fromJson(obj: JsonNode): KdTreeNode = {
    val id = obj.get("id").asInt
    def splitValue: String = Option(obj.get("splitValue")).filterNot(_.isNull).map(_.asText).orNull
    obj.get("type").asText match {
      case "leaf" =>
        KdTreeLeafNode(id, obj.get("firstLeafId").asInt, obj.get("leafIdCount").asInt)(
          obj.get("samplesAccounted").asLong)
      case "binary" =>
        KdTreeBinaryNode(id, obj.get("dimension").asInt, splitValue,
          fromJson(obj.get("leftChild")), fromJson(obj.get("rightChild")))
      case "ternary" =>
        KdTreeTernaryNode(id, obj.get("dimension").asInt, splitValue,
          fromJson(obj.get("leftChild")), fromJson(obj.get("middleChild")),
          fromJson(obj.get("rightChild")))
      case other =>
        throw new IllegalArgumentException(s"Unknown kd-tree node type: $other")
    }
  }
}
