package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import javax.persistence.AttributeConverter;

/**
 * Stores a node as its key "id:TYPE" (e.g. 42:PITSTOP) and reads it back from it. The display name
 * is not stored, as NodeDto's equality leaves it out too.
 */
public class NodeKeyJpaConverter implements AttributeConverter<NodeDto, String> {

  @Override
  public String convertToDatabaseColumn(NodeDto node) {
    return null == node ? null : node.getKey();
  }

  @Override
  public NodeDto convertToEntityAttribute(String key) {
    return NodeDto.getNodeFromKey(key);
  }
}
